/*
 * Runs the chat screen: a ViewPager holds one page per joined channel, each pairing an
 * EmojiManager, which buffers that channel's incoming lines and emotes, with a ChatAdapter that
 * shows them. Channels asked for before the view exists wait in pendingChannels and are opened in
 * onViewCreated; openChannel and closeChannel keep the pager, the IRC service and the page list in
 * step. Lines reach onChannelUpdated from any thread, are moved to the main looper, filtered
 * against blockedUsers and appended, and the input's suggestions are then rebuilt from the page's
 * lines and emote codes. Emote and badge downloads chain ChatApi lookups whose callbacks fill the
 * emote panel and the two extra grids. The nested PlayerController owns the ExoPlayer instance,
 * swaps its view with the chat, keeps the sleep timer on mainHandler and hands playback to the
 * floating player service.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import okhttp3.Response;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.services.popoutplayer.FloatingViewService;
import org.dralanex.view.activity.MainActivity;
import org.json.JSONObject;

/**
 * The chat screen: one page per open channel, the message input with auto-complete, the emote
 * panel, and the stream player with its sleep timer. Every EmojiManager it opens reports back to
 * it, and it is the command target of every ChatAdapter page.
 */
public class ChatFragment extends Fragment {

    /**
     * Set by the cast in onAttach and null before it; loadPack checks it because downloads may be
     * asked for before attachment.
     */
    MainActivity activity;
    /**
     * Moves work onto the main thread and also holds the pending sleep-timer Runnable, so
     * cancelling uses this same handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Emote codes with anything but letters and digits (":)", "<3") go to the alias list.
     */
    final Pattern specialCharPattern = Pattern.compile("[^A-Za-z0-9]");
    /**
     * Special emote codes containing this text are dropped once there are more than 14 of them.
     */
    String emoteIds = "0";
    /**
     * Its parent is cast to LinearLayout in applyConfiguration, so the layout must keep chat and
     * player as children of one LinearLayout.
     */
    View chatContainer;
    View playerView;
    View jumpToNewestButton;
    /**
     * Null until onCreateView; many methods read a null pager as "no view yet" and queue or skip
     * their work.
     */
    ViewPager pager;
    /**
     * Created once and kept across view re-creation, so open pages and their lines outlive a trip
     * to another screen.
     */
    ChannelChatPagerAdapter pagerAdapter;
    /**
     * Built with the fragment, but bind() needs playerView, so it is only wired after inflation.
     */
    final PlayerController chatController = new PlayerController();
    MultiAutoCompleteTextView input;
    View emotePanel;
    RecyclerView emoteGrid;
    /**
     * Replaced by a new instance on every fillEmotePanel call.
     */
    EmoticonsAdapter emoticonsAdapter;
    /**
     * Draws on the two extra-emote adapters it is built with, which is why both setters reload it
     * after changing their lists.
     */
    ChannelEmoteAdapter favouriteAdapter;
    EmoteAdapter bttvAdapter;
    FfzEmoteAdapter ffzAdapter;
    /**
     * Users blocked from the message options; their new lines are dropped.
     */
    final Set<String> blockedUsers = new HashSet<>();
    /**
     * Channels asked for before the view existed.
     */
    private final ArrayList<String> pendingChannels = new ArrayList<>();
    /**
     * Kept so openChannel and closeChannel can run the selection logic by hand when the pager does
     * not fire it.
     */
    private ViewPager.OnPageChangeListener pageListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.chat_fragment, container, false);
        chatContainer = root.findViewById(R.id.chat_container);
        playerView = root.findViewById(R.id.player_view);
        jumpToNewestButton = root.findViewById(R.id.jump_to_newest);
        emotePanel = root.findViewById(R.id.emote_panel);
        emoteGrid = (RecyclerView) root.findViewById(R.id.emote_grid);
        input = (MultiAutoCompleteTextView) root.findViewById(R.id.chat_input);
        pager = (ViewPager) root.findViewById(R.id.chat_pager);
        // A null adapter means this is the fragment's first view; otherwise the existing pages are
        // reused.
        if (pagerAdapter == null) {
            pagerAdapter = new ChannelChatPagerAdapter(this, activity);
        } else {
            // Back from another screen: the pages keep their lines and move to the new pager,
            // redrawn in the sizes chosen meanwhile.
            for (ChannelChatPagerAdapter.PageEntry page : pagerAdapter.pages) {
                // A view can have only one parent; adding a RecyclerView still held by the old
                // pager would throw IllegalStateException, so each is detached first.
                if (page.recyclerView.getParent() != null) {
                    ((ViewGroup) page.recyclerView.getParent()).removeView(page.recyclerView);
                }
            }
            refreshViews();
        }
        pager.setAdapter(pagerAdapter);
        pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A search belongs to the page that was shown, so it ends when the selection
                // moves.
                activity.closeSearch();
                // Clamped, so a position past the end still yields a page, or the empty-key
                // placeholder when there are none.
                final EmojiManager em = getCurrentPageInfo();
                // The title names the page shown while the chat is the screen shown.
                if (isAdded()) {
                    activity.showTitle(em.key);
                }
                // Flushes lines still queued in the newly shown channel's history and refreshes
                // its suggestions.
                onChannelUpdated(em.key, null);
                // hidden is only set once the channel's emotes have arrived, so an unloaded
                // channel leaves the panel as it is.
                if (em.hidden) {
                    fillEmotePanel(em);
                }
                // Called after the page change, so the identity check inside it now matches this
                // page.
                updateAutoComplete(em);
                // A player that shows a live stream follows the page to its channel.
                if (chatController.isLive()) {
                    // The task reads the shown page when it runs, so the player switches to
                    // whichever channel is selected by then.
                    mainHandler.post(new LoadCurrentStreamTask(ChatFragment.this));
                }
            }
        };
        pager.addOnPageChangeListener(pageListener);
        jumpToNewestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button and clearing userScrolling together turn auto-scroll back on
                // before the redraw to the newest line.
                hideOverlay();
                final ChatAdapter adapter = getCurrentChatAdapter();
                if (adapter != null) {
                    adapter.userScrolling = false;
                    mainHandler.post(new ChatAdapter.RedrawToNewestTask(adapter));
                }
            }
        });

        input.setTokenizer(new SpaceTokenizer());
        // Suggestions appear after a single typed character of the current word.
        input.setThreshold(1);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed; returning false for others leaves them to the
                // default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(input.getText().toString(), true);
                    return true;
                }
                return false;
            }
        });
        root.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(input.getText().toString(), true);
            }
        });

        // The favourites adapter is built from the other two, so they must exist first.
        bttvAdapter = new EmoteAdapter(activity);
        ffzAdapter = new FfzEmoteAdapter(activity);
        favouriteAdapter = new ChannelEmoteAdapter(bttvAdapter, ffzAdapter, activity);
        ((GridView) root.findViewById(R.id.favourite_emotes)).setAdapter(favouriteAdapter);
        ((GridView) root.findViewById(R.id.bttv_emotes)).setAdapter(bttvAdapter);
        ((GridView) root.findViewById(R.id.ffz_emotes)).setAdapter(ffzAdapter);
        root.findViewById(R.id.emote_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is refilled each time it opens so it reflects the channel shown now,
                // not the one shown when it was last filled.
                if (emotePanel.getVisibility() == View.VISIBLE) {
                    emotePanel.setVisibility(View.GONE);
                } else {
                    fillEmotePanel(getCurrentPageInfo());
                    emotePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // Needs playerView, so it must follow the lookups above.
        chatController.bind();
        // onConfigurationChanged only fires on later changes, so the current orientation is
        // applied here once.
        applyConfiguration(getResources().getConfiguration());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays queued channels in request order; the pager now exists, so openChannel opens
        // them instead of queuing again, and the list is cleared only after the loop.
        for (String key : pendingChannels) {
            openChannel(key);
        }
        pendingChannels.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so a changed dim setting takes effect when the user returns.
        getView().setKeepScreenOn(AppSettings.getInstance(activity).isNeverDim());
        updateAutoComplete(getCurrentPageInfo());
    }

    @Override
    public void onDestroyView() {
        // Stops and frees the player while its view still exists, since stop() touches playerView
        // and chatContainer.
        chatController.release();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The task reads the configuration from the activity's resources when it runs and then
        // scrolls the shown page to its newest line.
        mainHandler.post(new ApplyConfigurationTask(this));
    }

    /**
     * Opens the chat page of a channel ("#name" or "name") and joins it; an open page is selected.
     */
    public void openChannel(String channel) {
        // Lowercasing first makes "Foo" and "foo" the same page key.
        final String key = HashtagUtils.addHashtag(channel.toLowerCase());
        if (pager == null) {
            // Removing before adding moves a repeated request to the end, so the list holds no
            // duplicates and its last entry is the latest request.
            pendingChannels.remove(key);
            pendingChannels.add(key);
            return;
        }
        int index = pagerAdapter.findPageIndex(key);
        // A negative index means no page exists for the key, so one is created and joined.
        if (index < 0) {
            final EmojiManager em = new EmojiManager(key, activity, this);
            final TwitchIRCService service = activity.getChatService();
            // Without a bound service or a reader, the page is still added but no join is sent.
            if (service != null) {
                service.addChannel(em);
                if (service.getDataManager().reader != null) {
                    service.getDataManager().reader.sendMessage(key, null, true, false, false);
                }
            }
            pagerAdapter.addPage(em);
            // New pages are appended, so the new one is the last index.
            index = pagerAdapter.getCount() - 1;
            // A fresh EmojiManager is not hidden yet, so this starts its badge and emote
            // downloads.
            loadPack(em);
            if (index == 0) {
                // The pager shows its first page without selecting it.
                pageListener.onPageSelected(0);
            }
        }
        // Selects the new or existing page; for a page already open this is all the method does.
        pager.setCurrentItem(index);
    }

    /**
     * Leaves a channel: PART, its page and its service entry go.
     */
    public void closeChannel(String channel) {
        // Normalised as in openChannel, so both forms of the name match the same key.
        final String key = HashtagUtils.addHashtag(channel.toLowerCase());
        if (pager == null) {
            // Before the view exists, closing just cancels a queued open.
            pendingChannels.remove(key);
            return;
        }
        final TwitchIRCService service = activity.getChatService();
        // The service entry and PART go out even when no page exists for the key.
        if (service != null) {
            service.removeChannel(key);
            if (service.getDataManager().reader != null) {
                service.getDataManager().reader.sendMessage(key, null, false, true, false);
            }
        }
        final int index = pagerAdapter.findPageIndex(key);
        if (index >= 0) {
            // A search on the page shown ends with it. The pager keeps the index of a removed page
            // shown, so it selects no other page: the page that takes its place is selected here.
            final boolean shown = index == pager.getCurrentItem();
            if (shown) {
                activity.closeSearch();
            }
            pagerAdapter.removePage(index);
            // getString needs an attached fragment, hence the isAdded check before resetting the
            // title.
            if (pagerAdapter.getCount() == 0 && isAdded()) {
                activity.showTitle(getString(R.string.app_name));
            } else if (shown && index == pager.getCurrentItem()) {
                pageListener.onPageSelected(index);
            }
        }
    }

    /**
     * The lines of the page shown; null when there is none.
     */
    public ChatAdapter getCurrentChatAdapter() {
        // getPageAdapter can return null, as callers check.
        return pager == null ? null : pagerAdapter.getPageAdapter(pager.getCurrentItem());
    }

    /**
     * The key of the page shown, or null without pages.
     */
    public String getCurrentChannel() {
        if (pager == null) {
            // Before the view exists, the latest queued request stands in for the shown channel.
            return pendingChannels.isEmpty() ? null : pendingChannels.get(pendingChannels.size() - 1);
        }
        final String key = getCurrentPageInfo().key;
        // The placeholder's empty key is reported as null.
        return key.length() > 0 ? key : null;
    }

    /**
     * Redraws every page, as after a font or emote size change.
     */
    public void refreshViews() {
        // Null before the first onCreateView, when there is nothing to redraw.
        if (pagerAdapter != null) {
            for (ChannelChatPagerAdapter.PageEntry page : pagerAdapter.pages) {
                page.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The channel of the page shown; an empty key when there is none.
     */
    EmojiManager getCurrentPageInfo() {
        if (pager == null) {
            // A new placeholder on each call, so identity checks against it, as in
            // updateAutoComplete and loadPack, never match while there is no view.
            return new EmojiManager("", null, null);
        }
        return pagerAdapter.getPageInfoClamped(pager.getCurrentItem());
    }

    /**
     * Called before the activity switches away from the chat screen.
     */
    public void onLeave() {
        // stop() clears the url, so isLive is false afterwards and page changes no longer start a
        // stream.
        chatController.stop();
        if (emotePanel != null) {
            emotePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the lines waiting in the channel's history onto its page. Any thread may call it.
     */
    public void onChannelUpdated(final String key, SpannableString line) {
        // Off the main thread the call is re-posted with no line, since lines are read from the
        // channel's history, not from the argument.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onChannelUpdated(key, null);
                }
            });
            return;
        }
        if (pager == null) {
            // Without a view the lines stay in the history until a later call.
            return;
        }
        final int index = pagerAdapter.findPageIndex(key);
        final ChatAdapter adapter = pagerAdapter.getPageAdapter(index);
        final EmojiManager em = pagerAdapter.getPageInfo(index);
        // While paused or searching, lines stay in the history until chat resumes.
        if (adapter == null || em.paused || adapter.filtering) {
            return;
        }
        // No new line: a line already shown changed (struck through), so the page is redrawn.
        if (!em.hasHistory()) {
            adapter.notifyDataSetChanged();
        }
        // Drains the whole history; a blocked user's lines are popped and dropped, so they never
        // appear later.
        while (em.hasHistory()) {
            final SpannableString span = em.popSpan();
            if (!blockedUsers.contains(userOf(span))) {
                adapter.addMessage(span);
            }
        }
        // Rebuilt after adding so new senders become "@" suggestions.
        updateAutoComplete(em);
    }

    /**
     * The sender of a chat line: the text before the first ":", after a timestamp.
     */
    private String userOf(SpannableString line) {
        // Per the rule above, "Bob: hi" gives "Bob", lowercased to "bob" to match blockedUsers; a
        // line with no match gives an empty name.
        final String name = AppSettings.getInstance(activity).isShowTimestamp()
                ? StringUtils.substringBetween(line.toString(), "] ", ":")
                : StringUtils.substringBetween(line.toString(), "", ":");
        return name != null ? name.trim().toLowerCase() : "";
    }

    /**
     * Hides the jump-to-newest control; auto-scroll goes on.
     */
    void hideOverlay() {
        // Only hides the control; clearing userScrolling is left to the caller.
        jumpToNewestButton.setVisibility(View.GONE);
    }

    /**
     * The user was blocked: their later lines are not shown.
     */
    void blockUser(final String user) {
        // Posted so blockedUsers is only changed on the main thread, where onChannelUpdated reads
        // it; lines already on screen stay.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                blockedUsers.add(user.toLowerCase());
                ToastUtils.show(activity, activity.getString(R.string.chat_user_blocked, user), Toast.LENGTH_SHORT, ToastUtils.INFO);
            }
        });
    }

    /**
     * Sends a message or command to the channel shown; empty text sends nothing. Text from the
     * input box clears it and, unless it is a command, shows as the user's own line.
     */
    void sendMessage(String text, boolean fromInput) {
        // Null becomes empty and surrounding spaces are dropped, so whitespace-only text sends
        // nothing.
        final String message = text == null ? "" : text.trim();
        final TwitchIRCService service = activity.getChatService();
        final EmojiManager em = getCurrentPageInfo();
        // No channel, service or reader means nothing is sent and the input keeps its text.
        if (message.length() == 0 || em.key.length() == 0 || service == null || service.getDataManager().reader == null) {
            return;
        }
        // Commands such as "/w name text" go out as typed, together with plain messages.
        service.getDataManager().reader.sendMessage(em.key, message, false, false, false);
        if (fromInput) {
            input.setText("");
            if (!message.startsWith("/")) {
                // Local echo: for user "me" and text "hi" the line "me: hi" is queued, then
                // flushed through onChannelUpdated like any received line.
                em.addSpan(new SpannableString(AppSettings.getInstance(activity).getUserName() + ": " + message));
                onChannelUpdated(em.key, null);
            }
        }
    }

    /**
     * Puts a command ("@name ", "/w name ") into the input box for the user to finish.
     */
    public void replaceInputText(String text) {
        input.setText(text);
        // Puts the cursor after the inserted text so the user can type straight on.
        input.setSelection(input.getText().length());
        input.requestFocus();
    }

    /**
     * Starts the badge and emote downloads of a channel once; when its emotes are in (hidden is
     * set by UserEmotesCallback), the emote panel shows them.
     */
    void loadPack(EmojiManager em) {
        // The empty-key placeholder has no channel to download for.
        if (activity == null || em.key.length() == 0) {
            return;
        }
        if (!em.hidden) {
            final String name = HashtagUtils.stripHashtag(em.key);
            // The font-size setting is converted from dp to pixels, so badges are drawn at text
            // height.
            final int badgeSize = DisplayUtils.dpToPx(activity, AppSettings.getInstance(activity).getFontSize());
            // Two lookups of the same channel user: one for badge sets, one for the subscriber
            // image.
            ChatApi.requestUser(name, new BadgeSetsCallback(this, badgeSize, em), activity);
            ChatApi.requestUser(name, new SubscriberImageCallback(this, badgeSize, em), activity);
            loadEmotes(em);
        } else if (em == getCurrentPageInfo()) {
            fillEmotePanel(em);
            updateAutoComplete(em);
        }
    }

    /**
     * The emote sets of the signed-in user, read by UserEmotesCallback.
     */
    private void loadEmotes(final EmojiManager em) {
        final AppSettings settings = AppSettings.getInstance(activity);
        // Two steps: the signed-in user's id is read from users[0]._id, then their emote sets are
        // fetched with the stored token.
        ChatApi.requestUser(settings.getUserName(), new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    // A body without users or _id throws into the empty catch, so no emote request
                    // follows.
                    final String id = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                    ChatApi.requestUserEmotes(id, settings.getToken(), new UserEmotesCallback(ChatFragment.this, em), activity);
                } catch (Exception ignored) {
                }
                // Closed after the catch, so the response is released whether or not parsing
                // worked.
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
            }
        }, activity);
    }

    /**
     * The emote panel for a channel: its sets by section, the favourites on top.
     */
    void fillEmotePanel(EmojiManager em) {
        // Without a view there is no grid to fill.
        if (emoteGrid == null) {
            return;
        }
        // The adapter needs each set's emotes together, the sets in sorted order.
        final ArrayList<Emote> emotes = new ArrayList<>(em.items);
        // Collections.sort is stable, so within one set the emotes keep their order from em.items.
        Collections.sort(emotes, new Comparator<Emote>() {
            @Override
            public int compare(Emote a, Emote b) {
                return a.emoteSet.compareTo(b.emoteSet);
            }
        });
        // Favourites are matched by emote code.
        final Set<String> favourites = AppSettings.getInstance(activity).getFavEmotes();
        final ArrayList<Emote> favouriteEmotes = new ArrayList<>();
        for (Emote emote : emotes) {
            if (favourites.contains(emote.code)) {
                favouriteEmotes.add(emote);
            }
        }
        final List<String> codes = emoteCodes(em);
        // The sorted, de-duplicated codes from emoteCodes go to the new adapter as an array.
        emoticonsAdapter = new EmoticonsAdapter(activity, emotes, favouriteEmotes, input, codes.toArray(new String[0]), favouriteAdapter);
        // Six columns; the same manager is handed to the adapter and the grid.
        final GridLayoutManager manager = new GridLayoutManager(activity, 6);
        emoticonsAdapter.setLayoutManager(manager);
        emoteGrid.setLayoutManager(manager);
        emoteGrid.setAdapter(emoticonsAdapter);
        // The favourites adapter is pointed at the new adapter before it reloads.
        favouriteAdapter.channelEmotes = emoticonsAdapter;
        favouriteAdapter.reload();
    }

    /**
     * Every emote code known for the channel, its own and the extra ones.
     */
    private List<String> emoteCodes(EmojiManager em) {
        // A TreeSet drops codes found in more than one map and keeps the rest sorted.
        final TreeSet<String> codes = new TreeSet<>();
        codes.addAll(em.cacheMap.keySet());
        codes.addAll(em.aliasMap.keySet());
        codes.addAll(em.linkMap.keySet());
        codes.addAll(em.mentionMap.keySet());
        return new ArrayList<>(codes);
    }

    /**
     * The first extra emote set of the channel, shown in its own grid.
     */
    void setFirstGridItems(List<Emote> items) {
        // Replaces the whole list, then reloads the favourites, which draw on this adapter.
        bttvAdapter.emotes = toEntries(items);
        bttvAdapter.notifyDataSetChanged();
        favouriteAdapter.reload();
    }

    /**
     * The second extra emote set of the channel.
     */
    void setSecondGridItems(List<Emote> items) {
        // Same as the first grid, for the second adapter, with the favourites reloaded for the
        // same reason.
        ffzAdapter.emotes = toEntries(items);
        ffzAdapter.notifyDataSetChanged();
        favouriteAdapter.reload();
    }

    /**
     * Copies only id and code into the grid's entry type.
     */
    private static List<ExtraEmote> toEntries(List<Emote> items) {
        final ArrayList<ExtraEmote> entries = new ArrayList<>();
        for (Emote item : items) {
            final ExtraEmote entry = new ExtraEmote();
            entry.id = item.id;
            entry.code = item.code;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The input's suggestions for the channel shown: "@" user names from its lines and its emote
     * codes, as the auto-complete settings allow.
     */
    void updateAutoComplete(EmojiManager em) {
        // The identity check limits this to the page shown; with no view the placeholder never
        // matches, so nothing happens.
        if (input == null || !isAdded() || em != getCurrentPageInfo()) {
            return;
        }
        final AppSettings settings = AppSettings.getInstance(activity);
        // Every auto-complete setting defaults to on when it has never been stored.
        if (!settings.prefs.getBoolean(getString(R.string.key_auto_complete), true)) {
            // Turning the feature off removes the adapter, so no dropdown appears.
            input.setAdapter((ArrayAdapter<String>) null);
            return;
        }
        final TreeSet<String> words = new TreeSet<>();
        if (settings.prefs.getBoolean(getString(R.string.key_auto_complete_at), true)) {
            final ChatAdapter adapter = getCurrentChatAdapter();
            if (adapter != null) {
                // Only lines already on the page count, not those still in the history.
                for (SpannableString line : adapter.messages) {
                    final String user = userOf(line);
                    // Empty names and names with spaces are skipped; "bob" becomes "@bob".
                    if (user.length() > 0 && !user.contains(" ")) {
                        words.add("@" + user);
                    }
                }
            }
        }
        if (settings.prefs.getBoolean(getString(R.string.key_auto_complete_emotes), true)) {
            words.addAll(emoteCodes(em));
        }
        // The TreeSet gives a sorted, duplicate-free dropdown.
        input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(words)));
    }

    /**
     * Plays the live stream of a page's channel.
     */
    void loadStreamAt(EmojiManager em) {
        // The empty-key placeholder plays nothing.
        if (em.key.length() > 0) {
            final String name = HashtagUtils.stripHashtag(em.key);
            // The URL is built from the name without hashtag and passed through getWebUrl; it
            // plays as live from position 0.
            chatController.play(AppSettings.getInstance(activity).getWebUrl("https://usher.ttvnw.net/api/channel/hls/" + name + ".m3u8"), false, 0, name);
        }
    }

    /**
     * Plays the live stream of the channel shown.
     */
    public void playLive() {
        // Posted, so the shown page is read when the task runs.
        mainHandler.post(new LoadCurrentStreamTask(this));
    }

    /**
     * Plays a video: recorded (a past broadcast, from seekTo ms) or live.
     */
    public void playVideo(String url, boolean recorded, long seekTo) {
        // The shown channel's name is stored with the video for the pop-out player.
        chatController.play(url, recorded, seekTo, HashtagUtils.stripHashtag(getCurrentPageInfo().key));
    }

    /**
     * Lays the player and chat out for the orientation: beside each other in landscape, the
     * player above the chat in portrait.
     */
    void applyConfiguration(Configuration configuration) {
        // Requires chatContainer's parent to be a LinearLayout, or the cast throws.
        final LinearLayout root = (LinearLayout) chatContainer.getParent();
        final boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams player = (LinearLayout.LayoutParams) playerView.getLayoutParams();
        final LinearLayout.LayoutParams chat = (LinearLayout.LayoutParams) chatContainer.getLayoutParams();
        // In landscape both widths are 0 so the weights split the row, the player taking 2 parts
        // against the chat's own weight.
        player.width = landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        // In portrait the player is a fixed 220dp tall and, with weight 0, takes no share of the
        // rest.
        player.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : DisplayUtils.dpToPx(activity, 220);
        player.weight = landscape ? 2 : 0;
        chat.width = landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        // Height 0 in portrait lets the chat's weight fill the space below the player.
        chat.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        // The LayoutParams objects were changed in place, so a new layout pass must be asked for.
        root.requestLayout();
    }

    /**
     * The sleep timer dialog of the player: after the chosen hours and minutes playback stops.
     */
    void showSleepTimerDialog() {
        final View view = LayoutInflater.from(activity).inflate(R.layout.sleep_timer_dialog, null);
        final SharedPreferences preferences = AppSettings.getInstance(activity).prefs;
        final NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.sleep_hour);
        final NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.sleep_minute);
        // Hours run 0 to 23 and minutes 0 to 59; the pickers reopen at the last stored values.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(preferences.getInt("sleepHour", 0));
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(preferences.getInt("sleepMin", 0));
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.sleep_timer_title)
                .customView(view, false)
                .build();
        // Both listeners take the dialog so they can dismiss it, so it is built before they are
        // set.
        view.findViewById(R.id.sleep_start).setOnClickListener(new SleepTimerStartListener(this, hourPicker, minutePicker, preferences, dialog));
        view.findViewById(R.id.sleep_cancel).setOnClickListener(new SleepTimerCancelListener(this, preferences, dialog));
        dialog.show();
    }

    /**
     * The in-app player and its sleep timer.
     */
    final class PlayerController {
        /**
         * One meter feeds both track selection and the data sources, so adaptive selection sees
         * the measured throughput.
         */
        private final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        /**
         * Created on the first play and null again after release.
         */
        SimpleExoPlayer player;
        /**
         * Null means nothing is playing; isLive and popOut depend on it.
         */
        String url;
        boolean recorded;
        String channel;
        /**
         * One instance, so removeCallbacks in cancelSleepTimer finds the posted Runnable.
         */
        private final Runnable sleepRunnable = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };

        /**
         * Wires the player view's own controls.
         */
        void bind() {
            playerView.findViewById(R.id.sleep_timer_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepTimerDialog();
                }
            });
            playerView.findViewById(R.id.pop_out_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popOut();
                }
            });
            playerView.findViewById(R.id.full_screen_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forces the opposite orientation; the resulting configuration change relays
                    // the screen through applyConfiguration.
                    final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            });
        }

        boolean isLive() {
            return url != null && !recorded;
        }

        void play(String url, boolean recorded, long seekTo, String channel) {
            // Fields are set first so isLive and popOut see the new stream.
            this.url = url;
            this.recorded = recorded;
            this.channel = channel;
            // The player is created once and reused; each play prepares a new HLS source in it.
            if (player == null) {
                player = ExoPlayerFactory.newSimpleInstance(activity, new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter)));
                ((SimpleExoPlayerView) playerView).setPlayer(player);
            }
            final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, bandwidthMeter, new DefaultHttpDataSourceFactory("User-Agent", bandwidthMeter));
            player.prepare(new HlsMediaSource.Factory(new DefaultHlsDataSourceFactory(dataSourceFactory)).createMediaSource(Uri.parse(url)));
            // Live streams pass 0; recorded videos start at the given millisecond.
            player.seekTo(seekTo);
            player.setPlayWhenReady(true);
            // With chat-with-video on, both views are shown; otherwise the player replaces the
            // chat.
            if (AppSettings.getInstance(activity).isChatWithVideo()) {
                mainHandler.post(new ShowChatWithPlayerTask(ChatFragment.this));
            } else {
                playerView.setVisibility(View.VISIBLE);
                chatContainer.setVisibility(View.GONE);
            }
        }

        void stop() {
            // Clearing the url first makes isLive false; the sleep timer is cancelled with
            // playback.
            url = null;
            cancelSleepTimer();
            if (player != null) {
                player.stop();
            }
            // Null before the view is created, when there are no views to swap back.
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
                chatContainer.setVisibility(View.VISIBLE);
            }
        }

        void release() {
            // Stops first so the views are swapped back, then frees the player so the next play
            // builds a new one.
            stop();
            if (player != null) {
                player.release();
                player = null;
            }
        }

        /**
         * Playback stops after the stored "sleepHour" and "sleepMin"; zero sets no timer.
         */
        void startSleepTimer() {
            // Cancelling first keeps at most one sleep Runnable pending.
            cancelSleepTimer();
            final SharedPreferences preferences = AppSettings.getInstance(activity).prefs;
            // Example: 1 hour 30 minutes gives (60 + 30) × 60000 = 5,400,000 ms; the 60L keeps the
            // arithmetic in long.
            final long delay = (preferences.getInt("sleepHour", 0) * 60L + preferences.getInt("sleepMin", 0)) * 60000L;
            // A total of zero leaves no timer, the old one already cancelled.
            if (delay > 0) {
                mainHandler.postDelayed(sleepRunnable, delay);
            }
        }

        void cancelSleepTimer() {
            mainHandler.removeCallbacks(sleepRunnable);
        }

        /**
         * Moves the video into the floating player.
         */
        void popOut() {
            // Nothing playing means nothing to move.
            if (url == null) {
                return;
            }
            final Intent intent = new Intent(activity, FloatingViewService.class);
            intent.putExtra("url", url);
            intent.putExtra("type", recorded);
            // Recorded videos carry the current position, cast to int; live streams start at 0.
            intent.putExtra("seekto", recorded ? (int) player.getCurrentPosition() : 0);
            intent.putExtra("hostingName", (String) null);
            intent.putExtra("originalName", channel);
            intent.putExtra("isHosting", false);
            // ContextCompat starts it as a foreground service where the platform requires one.
            ContextCompat.startForegroundService(activity, intent);
            // The in-app player stops so only the floating player plays.
            stop();
        }
    }

    /**
     * Runnable that plays the live stream of whichever page is shown when it runs, not when it was
     * posted.
     */
    public static final class LoadCurrentStreamTask implements Runnable {
        final ChatFragment fragment;

        public LoadCurrentStreamTask(final ChatFragment chatFragment) {
            this.fragment = chatFragment;
        }

        @Override
        public final void run() {
            this.fragment.loadStreamAt(this.fragment.getCurrentPageInfo());
        }
    }

    /**
     * Looks up a user id as BadgeSetsCallback does, then fetches a single subscriber image and stores it in badge
     * slot 6.
     */
    public static final class SubscriberImageCallback implements ChatApi.ResponseCallback {
        final ChatFragment fragment;
        final int badgeSize;
        final EmojiManager emojiManager;

        public SubscriberImageCallback(final ChatFragment fragment, final int badgeSize, final EmojiManager emojiManager) {
            this.fragment = fragment;
            this.badgeSize = badgeSize;
            this.emojiManager = emojiManager;
        }

        @Override
        public final void onResponse(final Response response) {
            try {
                // The channel's user id, from users[0]._id.
                final String string = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                if (string != null) {
                    ChatApi.requestSubscriberBadge(string, new ChatApi.ResponseCallback() {
                        @Override
                        public final void onResponse(final Response httpResponse) {
                            try {
                                // submit().get() blocks the calling thread until Glide has decoded
                                // the image or fails; a failure lands in the empty catch.
                                final Bitmap bitmap = Glide.with(fragment.activity).asBitmap().load(new JSONObject(httpResponse.body().string()).getJSONObject("subscriber").getString("image")).submit().get();
                                if (bitmap != null) {
                                    final Drawable drawable = new BitmapDrawable(fragment.activity.getResources(), bitmap);
                                    // Square bounds at badgeSize so the badge draws at text
                                    // height.
                                    drawable.setBounds(0, 0, badgeSize, badgeSize);
                                    emojiManager.setBadge6(drawable);
                                }
                            }
                            catch (Exception ex) {}
                            // Closed after the catch, so the response is released on both paths.
                            httpResponse.close();
                        }

                        @Override
                        public final void onFailure(final IOException ex) {
                        }
                    }, fragment.activity);
                }
            }
            catch (Exception ex) {}
            // Same for the outer response.
            response.close();
        }

        @Override
        public final void onFailure(final IOException ex) {
        }
    }

    /**
     * Runnable that shows chat and player together, used when the chat-with-video setting is on.
     */
    static final class ShowChatWithPlayerTask implements Runnable {
        final ChatFragment fragment;

        ShowChatWithPlayerTask(final ChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void run() {
            // Chat and player are shown together.
            this.fragment.chatContainer.setVisibility(View.VISIBLE);
            this.fragment.playerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the picked hours and minutes, then starts the timer from them.
     */
    static final class SleepTimerStartListener implements View.OnClickListener {
        final ChatFragment fragment;
        final NumberPicker hourPicker;
        final NumberPicker minutePicker;
        final SharedPreferences preferences;
        final MaterialDialog dialog;

        SleepTimerStartListener(final ChatFragment fragment, final NumberPicker hourPicker, final NumberPicker minutePicker, final SharedPreferences preferences, final MaterialDialog dialog) {
            this.fragment = fragment;
            this.hourPicker = hourPicker;
            this.minutePicker = minutePicker;
            this.preferences = preferences;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(final View view) {
            final int value = this.hourPicker.getValue();
            final int value2 = this.minutePicker.getValue();
            // Stored before the timer starts because startSleepTimer reads the preferences, not
            // the pickers.
            this.preferences.edit().putInt("sleepHour", value).apply();
            this.preferences.edit().putInt("sleepMin", value2).apply();
            this.fragment.chatController.startSleepTimer();
            this.dialog.dismiss();
        }
    }

    /**
     * Stores zeros and cancels the pending timer.
     */
    static final class SleepTimerCancelListener implements View.OnClickListener {
        final ChatFragment fragment;
        final SharedPreferences preferences;
        final MaterialDialog dialog;

        SleepTimerCancelListener(final ChatFragment fragment, final SharedPreferences preferences, final MaterialDialog dialog) {
            this.fragment = fragment;
            this.preferences = preferences;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(final View view) {
            // Zeros make the dialog reopen at 0:00 and make a later startSleepTimer set no timer.
            this.preferences.edit().putInt("sleepHour", 0).apply();
            this.preferences.edit().putInt("sleepMin", 0).apply();
            this.fragment.chatController.cancelSleepTimer();
            this.dialog.dismiss();
        }
    }

    /**
     * Runnable that reapplies the layout for the current orientation and keeps the shown page at
     * its newest line.
     */
    static final class ApplyConfigurationTask implements Runnable {
        final ChatFragment fragment;

        ApplyConfigurationTask(final ChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void run() {
            // Skipped when detached, since the configuration is read from the activity's
            // resources.
            if (this.fragment.activity != null) {
                this.fragment.applyConfiguration(this.fragment.activity.getResources().getConfiguration());
            }
            final ChatAdapter adapter = this.fragment.pagerAdapter.getPageAdapter(this.fragment.pager.getCurrentItem());
            if (adapter != null) {
                // After the relayout the shown page is scrolled to its newest line so it stays in
                // view.
                adapter.scrollToBottom();
            }
        }
    }
}
