/*
 * Feeds chat lines, held as SpannableStrings, into a RecyclerView, trims the oldest lines once the
 * list passes a cap derived from the app's heap class, and keeps the view on the newest line
 * unless the user has scrolled away or a search is running. New lines arrive through addMessage or
 * addMessages, which change messages on the caller's thread and post trims, notifications and
 * auto-scroll to the main looper. The scroll and fling listeners set userScrolling and
 * skipRendering, which the binder and the scroll helpers read. Searching goes through
 * MessageFilter, which sets filtering and filterActive and swaps the row source to
 * filteredMessages until EndSearchTask clears both flags. Releasing a touch on a row opens a
 * MaterialDialog around a MessageOptionsView, whose chosen command is sent, placed in the input
 * box, or turned into a chain of ChatApi block requests.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.dralanex.R;
import org.dralanex.utils.FixedLinearLayoutManager;
import org.dralanex.view.activity.MainActivity;
import org.dralanex.view.custom.MessageOptionsView;
import okhttp3.Response;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.MultiCallback;

/**
 * Uses the raw RecyclerView.Adapter type with a single view type, so each holder is cast to
 * MessageHolder when bound. Row data comes from messages or, while filterActive is set, from
 * filteredMessages, and getItemCount and binding both follow that flag.
 */
public final class ChatAdapter extends RecyclerView.Adapter implements Filterable {

  /**
   * Main-looper handler for list trims, notifications, scroll requests and the options dialog, so
   * those steps run on the UI thread whichever thread triggered them.
   */
  public Handler uiHandler = new Handler(Looper.getMainLooper());
  /**
   * Full list of lines in arrival order, oldest at index 0; trims cut from the front, so the
   * position of each remaining row drops by the amount removed.
   */
  public ArrayList<SpannableString> messages;
  /**
   * Channel object supplying key, history, loaded and addSpan; the constructor empties its history
   * into messages.
   */
  final EmojiManager channelHolder;
  /**
   * Set by performFiltering and cleared only by EndSearchTask; while true, the scroll runnable
   * still notifies inserts but does not move to the bottom.
   */
  boolean filtering;
  /**
   * Chooses filteredMessages as the row source. Set by publishResults; while set, addMessage still
   * stores lines but posts no insert notification for them.
   */
  boolean filterActive;
  public StrikethroughSpan strikethroughSpan;
  public final MainActivity activity;
  /**
   * Trim threshold set in the constructor; it stays 0 when there is no activity or
   * ActivityManager, leaving the fixed 200-line floor as the only bound in addMessage and
   * addMessages.
   */
  private int maxMessages;
  /**
   * Fragment that owns the jump-to-newest button and receives hideOverlay, sendMessage,
   * replaceInputText and blockUser calls from this adapter.
   */
  private ChatFragment commandListener;
  private MessageFilter filter;
  /**
   * Search result list; for queries of two characters or fewer it is the messages list object
   * itself, not a separate copy.
   */
  private ArrayList<SpannableString> filteredMessages;
  private Handler scrollHandler = new Handler(Looper.getMainLooper());
  /**
   * One Runnable reused for every added line; it reads the last position when it runs, not when it
   * was posted.
   */
  private Runnable scrollRunnable;
  /**
   * Set when a drag starts and cleared only once the idle check finds the view back at the bottom;
   * while set, auto-scroll and scrollToBottom leave the position alone.
   */
  public boolean userScrolling;
  /**
   * Set by a fast fling and cleared at the next drag or idle state; while set, bound rows show a
   * placeholder string instead of the line.
   */
  private boolean skipRendering;
  final RecyclerView recyclerView;
  /**
   * Item count taken when the jump button was first shown for this scroll; the idle check compares
   * the last visible row against it to decide whether the user is back at the bottom.
   */
  private int scrollAnchorCount;

    /**
     * Wires the adapter to one channel: sets the trim cap, prepares the auto-scroll runnable, adds
     * a welcome line to the channel, moves its history into messages and installs the scroll and
     * fling listeners. The recycler is dereferenced when the listeners are installed, so it has to
     * be non-null.
     */
    ChatAdapter(final EmojiManager channel, RecyclerView recycler, final ChatFragment commandListener, final FixedLinearLayoutManager layoutManager, MainActivity activity) {

        this.activity = activity;

        if (activity != null) {
            // getMemoryClass gives the per-app heap limit in megabytes.
            ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);

            if (am != null) {
              // Message cap grows with the heap size available to the app
              int limit = am.getMemoryClass();
              // Steps of 500 lines per full 20 MB above 50 MB, by integer division: a memory class
              // of 192 gives (142 / 20) * 500 = 3500, 256 gives 5000, and 64 gives 0. Classes
              // below 50 give a negative cap, so only the 200-line floor in the trim checks
              // applies.
              maxMessages = (limit - 50) / 20 * 500;
            }
        }

        // Posted on the main looper after each added line, so the insert notification runs there.
        // It scrolls only when there are at least two rows (lastPosition > 0), and not while the
        // user scrolls or a search runs.
        scrollRunnable = new Runnable() {
        @Override
        public final void run() {
          // Read when the runnable runs, so the notified index is whatever the last row is at that
          // moment.
          final int lastPosition = messages.size() - 1;
            notifyItemInserted(lastPosition);
            if (recycler != null && lastPosition > 0 && !userScrolling && !filtering) {
                recycler.scrollToPosition(lastPosition);
            }
         }
        };

        // Ids come from getItemId, which returns the position, so a row's id changes whenever
        // lines before it are trimmed.
        setHasStableIds(true);
        recyclerView = recycler;
        this.channelHolder = channel;
        this.commandListener = commandListener;
        userScrolling = false;
        skipRendering = false;
        filtering = false;
        filterActive = false;
        messages = new ArrayList<>();
        strikethroughSpan = new StrikethroughSpan();

        try {
            // The stripped key with its first character upper-cased and the rest kept; an empty
            // stripped key makes charAt throw, and the catch below then skips the welcome line, as
            // it does when activity is null.
            String channelName = Character.toUpperCase(HashtagUtils.stripHashtag(channel.key).charAt(0)) + HashtagUtils.stripHashtag(channel.key).substring(1);
            // Welcome text is the welcome_to string, a space, the channel name, then "'s " and the
            // welcome_channel string.
            SpannableString welcomeToChannelMessage = new SpannableString(this.activity.getResources().getString(R.string.welcome_to) + " " + channelName + "'s " + this.activity.getResources().getString(R.string.welcome_channel));
            // Handed to the channel before its history is moved into messages below.
            channel.addSpan(welcomeToChannelMessage);
        } catch (Exception ignored) {
        }

        // History is moved, not copied. Clearing it keeps EndSearchTask, which also appends
        // history, from adding these lines a second time.
        messages.addAll(channel.history);
        channel.history.clear();

        // Tracks manual scrolling: a drag enters user-scrolling mode and shows the jump button,
        // and reaching the idle state near the bottom leaves that mode and jumps back to the
        // newest line.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public final void onScrollStateChanged(RecyclerView view, int newState) {
          if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
           userScrolling = true;
           // A drag cancels placeholder mode, so rows bound from here on show text again; a later
           // fast fling can set it anew.
           skipRendering = false;
           boolean overlayVisible = commandListener.jumpToNewestButton != null && commandListener.jumpToNewestButton.getVisibility() == View.VISIBLE;
           // The anchor is only taken while the button is hidden, so drags made while it already
           // shows keep the count from the first drag.
           if (!overlayVisible) {
            if (commandListener.jumpToNewestButton != null) {
             commandListener.jumpToNewestButton.setVisibility(View.VISIBLE);
            }
            // Count at drag start; rows at or beyond this index arrived while the user was
            // scrolled away.
            scrollAnchorCount = getItemCount();
           }
          }
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {
           // If a fast fling switched rows to placeholders, a full rebind is posted now that
           // scrolling has stopped so they get their text back.
           if (skipRendering) uiHandler.post(new Runnable() { @Override public void run() { notifyDataSetChanged(); } });
           skipRendering = false;
           // && binds before ||, so this reads: the last visible row is anchor - 1, or it lies
           // above the anchor and below the item count. With an anchor of 100 and 120 items, a
           // last visible row of 99 or of 101 to 119 ends user scrolling; 100 does not, nor does
           // anything below 99.
           if (layoutManager.findLastVisibleItemPosition() == (scrollAnchorCount - 1) || layoutManager.findLastVisibleItemPosition() < getItemCount() && layoutManager.findLastVisibleItemPosition() > scrollAnchorCount) {
            // Back at the bottom: hide the jump button, resume auto-scroll, rebind all rows and
            // move to the newest line. userScrolling is cleared first because scrollToBottom
            // checks it when its posted task runs.
            commandListener.hideOverlay();
            userScrolling = false;
            uiHandler.post(new Runnable() { @Override public void run() { notifyDataSetChanged(); } });
            scrollToBottom();
           }
          }
         }
        });

        recycler.setOnFlingListener(new RecyclerView.OnFlingListener() {
         @Override
         public final boolean onFling(int velocityX, int velocityY) {

          // Very fast flings show placeholders until scrolling settles
          if (velocityY < -16 * 1000 || velocityY > 16 * 1000) {
           skipRendering = true;
          }

          // Returning false leaves the fling to RecyclerView's own handling.
          return false;
         }
        });

    }

    /**
     * Drops the oldest half of the list on the main thread once it holds more than 200 lines. The
     * size test runs at call time but the amount is computed when the posted task runs: 301 lines
     * then lose 150 and keep 151. Any exception inside the task is swallowed.
     */
    public final void trimOldMessages() {
        if (messages.size() > 200) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Math.round receives an int that is already halved, so odd sizes round
                        // down.
                        int amount = Math.round(messages.size() / 2);
                        // Clearing the subList view removes indices 0 to amount - 1 from messages
                        // in one step, matching the range notified next.
                        messages.subList(0, amount).clear();
                        notifyItemRangeRemoved(0, amount);
                    }
                    catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Appends one line on the caller's thread, queues a trim when the list passes the cap, then
     * queues the insert notification. A null list or a null line is ignored.
     */
    public final void addMessage(SpannableString message) {
        if (messages == null || message == null) return;

        // The line is added before the cap test, so the size compared already includes it.
        messages.add(message);

        if (messages.size() > maxMessages && messages.size() > 200) {

            // Past 1000 lines the oldest 500 go in one cut, so 1001 lines leave 501. The posted
            // task repeats the 1000 test because several added lines can queue tasks before the
            // first one runs.
            if (messages.size() > 1000) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (messages.size() <= 1000) return;
                            int amount = 500;
                            messages.subList(0, amount).clear();
                            // The range notification matches the 500 cleared indices, so
                            // RecyclerView drops exactly the first 500 rows.
                            notifyItemRangeRemoved(0, amount);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                // Reached only when maxMessages is below 1000, so the list then holds 201 to 1000
                // lines and loses its oldest half.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // The count is taken from the same size as the cleared range, so the
                            // notified range matches the removal. With 401 lines, positions 0 to
                            // 199 go. A trim queued by an earlier line may already have done it.
                            if (messages.size() <= maxMessages || messages.size() <= 200) return;
                            int amount = Math.round(messages.size() / 2);
                            messages.subList(0, Math.round(messages.size() / 2)).clear();
                            notifyItemRangeRemoved(0, amount);
                        }
                        catch (Exception e) {
                        }
                    }
                });
            }
        }

        // The insert is notified unless a search result is shown; auto-scroll is skipped while the
        // user scrolls or while a search is active.
        if (!filterActive) scrollHandler.post(scrollRunnable);
    }

    /**
     * Posts a jump to the newest line; the guard is checked when the task runs, so a drag that
     * starts in between cancels it. Nothing moves with fewer than two lines.
     */
    public final void scrollToBottom() {
        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (!userScrolling && recyclerView != null && messages.size() > 1) {
                    recyclerView.scrollToPosition(messages.size() - 1);
                    recyclerView.scrollToPosition(messages.size() - 1);
                }
            }
        });
    }

    /**
     * Appends a batch and trims on the caller's thread, then posts one full rebind instead of
     * range notifications. Any exception, such as a null batch making addAll throw, is swallowed
     * and leaves no rebind posted.
     */
    public final void addMessages(ArrayList<SpannableString> receivedMessages) {
        try {
            messages.addAll(receivedMessages);

            // Repeats until the cap is met: above 500 lines, 500 are cut, otherwise half. With a
            // cap of 0, 1200 lines go to 700 then 200 and stop; 450 lines go to 225 and then 113.
            while (messages.size() > maxMessages && messages.size() > 200) {
                if (messages.size() > 500) {
                    // Cut without its own notification; the single rebind at the end covers every
                    // cut made here.
                    messages.subList(0, 500).clear();
                } else {
                    messages.subList(0, Math.round(messages.size() / 2)).clear();
                }
            }

            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Row count follows whichever list is active; a missing list counts as zero rows.
     */
    @Override
    public final int getItemCount() {
        if (!filterActive) return messages != null ? messages.size() : 0;
        return filteredMessages != null ? filteredMessages.size() : 0;
    }

    /**
     * One MessageFilter is created on first use and reused for every later search.
     */
    @Override
    public final Filter getFilter() {
        if (this.filter == null) {
            this.filter = new MessageFilter();
        }

        return this.filter;
    }

    /**
     * Each row inflates the same chat_message layout into a new MessageHolder.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View root = LayoutInflater.from(activity).inflate(R.layout.chat_message, parent, false);

        return new MessageHolder(root);
    }

    /**
     * Binds one row. Placeholder mode only sets the font size and the skipped_render text; normal
     * mode also sets selection or click flags, hooks animated emotes to the holder and sets the
     * line's text.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageHolder view = (MessageHolder) holder;
        // Stores the holder's current adapter position, which can differ from the position
        // argument while updates are pending and is RecyclerView.NO_POSITION when none is
        // assigned.
        view.position = view.getAdapterPosition();

        if (!skipRendering) {
            if (view.messageView.getTextSize() != AppSettings.getInstance(activity).getFontSize()) {
                view.messageView.setTextSize(AppSettings.getInstance(activity).getFontSize());
            }

            // With animated emotes off the text is made selectable; with them on the view is made
            // focusable in touch mode and clickable instead. This method only switches these flags
            // on.
            if (!AppSettings.getInstance(activity).isGif()) {
                if (!view.messageView.isTextSelectable()) {
                    view.messageView.setTextIsSelectable(true);
                }
            } else {
                if (!view.messageView.isFocusableInTouchMode()) {
                    view.messageView.setFocusableInTouchMode(true);
                }
                if (!view.messageView.isClickable()) {
                    view.messageView.setClickable(true);
                }
            }

            SpannableString item = null;

            // An index outside the active list leaves item null, and the row then shows empty
            // text.
            try {
                item = filterActive ? filteredMessages.get(position) : messages.get(position);
            } catch (IndexOutOfBoundsException e) {
            }

            // Animated emotes redraw through this holder's callbacks, so each GifDrawable in the
            // line is pointed at them. Other image spans keep their own callback.
            if (item != null && AppSettings.getInstance(activity).isGif()) {
                ImageSpan[] spans = item.getSpans(0, item.length(), ImageSpan.class);

                for (ImageSpan span : spans) {
                    if (span.getDrawable() instanceof GifDrawable) {
                        span.getDrawable().setCallback(view.drawableCallbacks);
                    }
                }

                // This row's TextView is registered so the emotes invalidate it; references whose
                // views have been collected are dropped.
                view.drawableCallbacks.addView(view.messageView);
            }

            // The whole span-bearing line is set, so emote images and other styling show in the
            // row.
            view.messageView.setText(item);

        } else {
            // Placeholder mode during fast flings: only the font size is applied and a fixed
            // string replaces the line, skipping the span and emote work.
            if (view.messageView.getTextSize() != AppSettings.getInstance(activity).getFontSize()) {
                view.messageView.setTextSize(AppSettings.getInstance(activity).getFontSize());
            }

            view.messageView.setText(R.string.skipped_render);
        }
    }

    /**
     * Row holder. Its MultiCallback forwards emote redraws to the views registered with it.
     * Its touch handler opens the message options dialog.
     */
    public final class MessageHolder extends RecyclerView.ViewHolder {
        private final TextView messageView;
        /**
         * Last known adapter position, refreshed on bind and again on each touch release; the
         * dialog uses it to pick the line.
         */
        private int position;
        /**
         * One per holder; each GifDrawable in a bound line points its callback here.
         */
        private final MultiCallback drawableCallbacks;

        /**
         * Sets up the text view once per holder: URL auto-links, link and text colours, and the
         * touch handler that opens the options dialog. Colours are read only here, so holders
         * built before a theme change keep their earlier colour.
         */
        @SuppressLint("ClickableViewAccessibility")
        MessageHolder(View rootView) {
            super(rootView);

            messageView = (TextView) rootView.findViewById(R.id.text);

            drawableCallbacks = new MultiCallback(true);

            messageView.setAutoLinkMask(Linkify.WEB_URLS);
            messageView.setLinksClickable(true);
            messageView.setLinkTextColor(-9265201);

            // Dark or light text colour is picked from the dark-theme setting.
            boolean isDark = AppSettings.getInstance(activity).isDarkTheme();
            int textColor = isDark ? R.color.dark_theme_text_color : R.color.light_theme_text_color;
            // The AMOLED flag overrides both the dark and the light choice with white text.
            if (MainActivity.amoledTheme) textColor = R.color.white;
            messageView.setTextColor(activity.getResources().getColor(textColor));

            messageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    final MessageOptionsView optionsView;
                    // Only a finger lift does anything; other touch events go straight to the
                    // final return.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Lines trimmed since the bind move the row, so its index is read now.
                        position = getAdapterPosition();

                        // The third MessageOptionsView argument is false when the stored user name
                        // contains "justinfan" and true otherwise.
                        if (AppSettings.getInstance(activity).getUserName().contains("justinfan")) {
                            optionsView = new MessageOptionsView(activity, channelHolder.loaded, false);
                        } else {
                            optionsView = new MessageOptionsView(activity, channelHolder.loaded, true);
                        }

                        // Padding of 24 by 5 density-independent pixels converted to pixels; at
                        // density 2.0 that is 48 left and right and 10 top and bottom.
                        float density = activity.getResources().getDisplayMetrics().density;

                        int horizontal = (int) (density * 24);
                        int vertical = (int) (density * 5);

                        optionsView.setPadding(horizontal, vertical, horizontal, vertical);

                        SpannableString messageCopy = null;

                        // The null check reads messages even during a search, while the line
                        // itself comes from the active list. An out-of-range index, such as
                        // NO_POSITION, throws inside the try and leaves messageCopy null, so no
                        // dialog appears.
                        if (messages.size() > 0) {
                            try {
                                if (messages.get(position) != null) {
                                    messageCopy = !filterActive? messages.get(position) : filteredMessages.get(position);
                                }
                            } catch (Exception ignored) {}

                        }

                        if (messageCopy != null) {
                            try {
                                AppSettings preferences = AppSettings.getInstance(activity);
                                // The dialog is shown only when the key_message_options preference
                                // is on, and a missing value counts as on. Any exception while
                                // preparing it is swallowed.
                                if (preferences.prefs.getBoolean(preferences.context.getString(R.string.key_message_options), true)) {
                                    final MessageOptionsView optionsRef = optionsView;
                                    final SpannableString messageCopyRef = messageCopy;

                                    // The dialog is built and shown in a task posted to the main
                                    // looper.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The options view gets the text this row currently
                                            // displays, which is the placeholder string if the row
                                            // was bound during a fast fling.
                                            optionsRef.setText(messageView.getText());

                                            String userName = null;

                                            // With timestamps shown, the name is taken from
                                            // between "] " and ":" in the line; otherwise a
                                            // different opening marker is passed.
                                            if (AppSettings.getInstance(activity).isShowTimestamp()) {
                                                userName = StringUtils.substringBetween(messageCopyRef.toString(), "] ", ":");
                                            } else {
                                                userName = StringUtils.substringBetween(messageCopyRef.toString(), "", ":");
                                            }

                                            // A null result leaves the options view without a
                                            // name; a found name is trimmed first.
                                            if (userName != null) optionsRef.setUserName(StringUtils.trim(userName));
                                            MaterialDialog dialog;

                                      // Three dialog variants share the same callbacks and differ
                                      // only in colours: dark theme is checked first, then AMOLED,
                                      // then the default, and the first two return after showing
                                      // so only one dialog opens.
                                      if (AppSettings.getInstance(activity).isDarkTheme()) {
                                       dialog = (new MaterialDialog.Builder(activity)
                                               .title(R.string.user_options_dialog_title)
                                               .customView(optionsRef, false)
                                               .positiveText(R.string.dialog_ok)
                                               .negativeText(android.R.string.cancel)
                                               .backgroundColor(activity.getResources().getColor(R.color.background_dark))
                                               .titleColor(activity.getResources().getColor(R.color.dark_theme_text_color))
                                               .contentColor(activity.getResources().getColor(R.color.dark_theme_text_color))
                                               .negativeColor(activity.getResources().getColor(R.color.dark_theme_text_color))
                                               .positiveColor(activity.getResources().getColor(R.color.dark_theme_setting_summary))
                                               .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public final void onClick(MaterialDialog dialog, DialogAction action) {
                                                    // Cancel saves the options view's sort order and
                                                    // does nothing else.
                                                    AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());
                                                }
                                               })
                                               .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public final void onClick(final MaterialDialog dialog, DialogAction action) {

                                                    // OK saves the sort order, then acts on the chosen
                                                    // command: one containing "/w" or "@" goes to the
                                                    // input box, "block" in any letter case starts the
                                                    // block requests, and anything else is sent as a
                                                    // message. An empty or null command only closes the
                                                    // dialog.
                                                    AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());

                                                    if (optionsRef.getCommand() != null && optionsRef.getCommand().length() > 0) {
                                                        // A "/w" or "@" anywhere in the command, not only at
                                                        // its start, routes it to the input box.
                                                        if (!optionsRef.getCommand().contains("/w") && !optionsRef.getCommand().contains("@")) {

                                                            if (optionsRef.getCommand().equalsIgnoreCase("block")) {
                                                                // Blocking takes three requests in sequence. The
                                                                // first looks up the own account by name and the
                                                                // second the target's, each taking "_id" of the
                                                                // first entry in "users". The third is
                                                                // requestBlock with both ids and the token. Only a
                                                                // response to that last request passes the target to
                                                                // blockUser. A parse error or a network failure
                                                                // at any step ends the chain silently.
                                                                ChatApi.requestUser(AppSettings.getInstance(activity).getUserName(), new ChatApi.ResponseCallback() {
                                                                    @Override
                                                                    public final void onResponse(Response response) {
                                                                        String blockerUserId;
                                                                        String blocker;
                                                                        try {
                                                                            // Reading or parsing the body can throw; the catch
                                                                            // swallows that and the response is closed after the
                                                                            // try either way.
                                                                            blocker = response.body().string();
                                                                            JSONObject jsonObject = new JSONObject(blocker);
                                                                            JSONArray jsonArray = jsonObject.getJSONArray("users");
                                                                            // getJSONObject(0) on an empty users array throws
                                                                            // JSONException, which stops the chain here.
                                                                            blockerUserId = jsonArray.getJSONObject(0).getString("_id");
                                                                            if (blockerUserId != null) {
                                                                                // The second lookup uses the name held by the
                                                                                // options view.
                                                                                ChatApi.requestUser(optionsRef.getUserName(), new ChatApi.ResponseCallback() {
                                                                                    @Override
                                                                                    public final void onResponse(Response response) {
                                                                                        String blockedUserId;
                                                                                        String blocked;
                                                                                        try {
                                                                                            blocked = response.body().string();
                                                                                            JSONObject jsonObject = new JSONObject(blocked);
                                                                                            JSONArray jsonArray = jsonObject.getJSONArray("users");
                                                                                            blockedUserId = jsonArray.getJSONObject(0).getString("_id");
                                                                                            if (blockedUserId != null) {
                                                                                                // Both ids and the stored token go to requestBlock;
                                                                                                // blockerUserId is captured from the enclosing
                                                                                                // callback.
                                                                                                ChatApi.requestBlock(blockerUserId, blockedUserId, AppSettings.getInstance(activity).getToken(), new ChatApi.ResponseCallback() {
                                                                                                @Override
                                                                                                public final void onResponse(Response response) {
                                                                                                    if (commandListener != null) commandListener.blockUser(optionsRef.getUserName());
                                                                                                    response.close();
                                                                                                }
                                                                                                @Override
                                                                                                public final void onFailure(IOException e) {
                                                                                                }
                                                                                            }, activity);
                                                                                    }
                                                                                    } catch (Exception ignored) {}
                                                                                        // Closed outside the try so the response is released
                                                                                        // even when parsing fails.
                                                                                        response.close();
                                                                                    }
                                                                                    @Override
                                                                                    public final void onFailure(IOException e) {
                                                                                    }
                                                                                }, activity);
                                                                            }
                                                                    } catch (Exception ignored) {}

                                                                        response.close();
                                                                    }
                                                                    @Override
                                                                    public final void onFailure(IOException e) {
                                                                    }
                                                                }, activity);
                                                        } else {
                                                        // The dialog is closed before sending; the dismiss
                                                        // further down then runs again inside its try.
                                                        dialog.dismiss(); commandListener.sendMessage(optionsRef.getCommand(), false);
                                                        }
                                                        } else {
                                                            // The command is written into the input box instead
                                                            // of being sent.
                                                            commandListener.replaceInputText(optionsRef.getCommand());
                                                        }
                                                    }
                                                    try {
                                                        // Closes the dialog after each OK outcome; for
                                                        // "block" this runs at once, before any of the
                                                        // network replies arrive.
                                                        dialog.dismiss();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                            })
                                                            .build());

                                                   // The sort order is saved again on any dismissal,
                                                   // which also covers closing by back press or an
                                                   // outside touch.
                                                   dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                       @Override
                                                       public final void onDismiss(DialogInterface d) {
                                                           AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());
                                                       }
                                                   });

                                                   dialog.show();
                                     // Returning here keeps the AMOLED and default variants from
                                     // also being built.
                                     return;
                                                    }

                                           // AMOLED variant: black background with white title,
                                           // content and buttons; its callbacks match the dark
                                           // variant.
                                           if (MainActivity.amoledTheme) {
                                           dialog = (new MaterialDialog.Builder(activity)
                                            .title(R.string.user_options_dialog_title)
                                            .customView(optionsRef, false)
                                            .positiveText(R.string.dialog_ok)
                                            .negativeText(android.R.string.cancel)
                                            .backgroundColor(activity.getResources().getColor(R.color.tchat_black_amoled))
                                            .titleColor(activity.getResources().getColor(R.color.white))
                                            .contentColor(activity.getResources().getColor(R.color.white))
                                            .negativeColor(activity.getResources().getColor(R.color.white))
                                            .positiveColor(activity.getResources().getColor(R.color.white))
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                             @Override
                                             public final void onClick(MaterialDialog dialog, DialogAction action) {
                                                 AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());
                                             }
                                            })
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                             @Override
                                             public final void onClick(final MaterialDialog dialog, DialogAction action) {

                                                 AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());

                                                 if (optionsRef.getCommand() != null && optionsRef.getCommand().length() > 0) {
                                                     if (!optionsRef.getCommand().contains("/w") && !optionsRef.getCommand().contains("@")) {

                                                         // Same three-request block chain as in the dark
                                                         // variant.
                                                         if (optionsRef.getCommand().equalsIgnoreCase("block")) {
                                                             ChatApi.requestUser(AppSettings.getInstance(activity).getUserName(), new ChatApi.ResponseCallback() {
                                                                 @Override
                                                                 public final void onResponse(Response response) {
                                                                     String blockerUserId;
                                                                     String blocker;
                                                                     try {
                                                                         blocker = response.body().string();
                                                                         JSONObject jsonObject = new JSONObject(blocker);
                                                                         JSONArray jsonArray = jsonObject.getJSONArray("users");
                                                                         blockerUserId = jsonArray.getJSONObject(0).getString("_id");
                                                                         if (blockerUserId != null) {
                                                                             ChatApi.requestUser(optionsRef.getUserName(), new ChatApi.ResponseCallback() {
                                                                                 @Override
                                                                                 public final void onResponse(Response response) {
                                                                                     String blockedUserId;
                                                                                     String blocked;
                                                                                     try {
                                                                                         blocked = response.body().string();
                                                                                         JSONObject jsonObject = new JSONObject(blocked);
                                                                                         JSONArray jsonArray = jsonObject.getJSONArray("users");
                                                                                         blockedUserId = jsonArray.getJSONObject(0).getString("_id");
                                                                                         if (blockedUserId != null) {
                                                                                             ChatApi.requestBlock(blockerUserId, blockedUserId, AppSettings.getInstance(activity).getToken(), new ChatApi.ResponseCallback() {
                                                                                                 @Override
                                                                                                 public final void onResponse(Response response) {
                                                                                                     if (commandListener != null) commandListener.blockUser(optionsRef.getUserName());
                                                                                                     response.close();
                                                                                                 }
                                                                                                 @Override
                                                                                                 public final void onFailure(IOException e) {
                                                                                                 }
                                                                                             }, activity);
                                                                                         }
                                                                                     } catch (Exception ignored) {}
                                                                                     response.close();
                                                                                 }
                                                                                 @Override
                                                                                 public final void onFailure(IOException e) {
                                                                                 }
                                                                             }, activity);
                                                                         }
                                                                     } catch (Exception ignored) {}

                                                                     response.close();
                                                                 }
                                                                 @Override
                                                                 public final void onFailure(IOException e) {
                                                                 }
                                                             }, activity);
                                                         } else {
                                                             dialog.dismiss(); commandListener.sendMessage(optionsRef.getCommand(), false);
                                                         }
                                                     } else {
                                                         commandListener.replaceInputText(optionsRef.getCommand());
                                                     }
                                                 }
                                                 try {
                                                     dialog.dismiss();
                                                 } catch (Exception e) {
                                                 }
                                             }
                                            })
                                            .build());

                                           dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                               @Override
                                               public final void onDismiss(DialogInterface d) {
                                                   AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());
                                               }
                                           });

                                           dialog.show();
                                           return;
                                          }

                                          // Default variant keeps the dialog library's own
                                          // colours; its callbacks match the other two.
                                          dialog = (new MaterialDialog.Builder(activity)
                                           .title(R.string.user_options_dialog_title)
                                           .customView(optionsRef, false)
                                           .positiveText(R.string.dialog_ok)
                                           .negativeText(android.R.string.cancel)
                                           .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public final void onClick(MaterialDialog dialog, DialogAction action) {
                                                AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());
                                            }
                                           })
                                           .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public final void onClick(final MaterialDialog dialog, DialogAction action) {

                                                AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());

                                                if (optionsRef.getCommand() != null && optionsRef.getCommand().length() > 0) {
                                                    if (!optionsRef.getCommand().contains("/w") && !optionsRef.getCommand().contains("@")) {

                                                        // Same three-request block chain as in the other
                                                        // variants.
                                                        if (optionsRef.getCommand().equalsIgnoreCase("block")) {
                                                            ChatApi.requestUser(AppSettings.getInstance(activity).getUserName(), new ChatApi.ResponseCallback() {
                                                                @Override
                                                                public final void onResponse(Response response) {
                                                                    String blockerUserId;
                                                                    String blocker;
                                                                    try {
                                                                        blocker = response.body().string();
                                                                        JSONObject jsonObject = new JSONObject(blocker);
                                                                        JSONArray jsonArray = jsonObject.getJSONArray("users");
                                                                        blockerUserId = jsonArray.getJSONObject(0).getString("_id");
                                                                        if (blockerUserId != null) {
                                                                            ChatApi.requestUser(optionsRef.getUserName(), new ChatApi.ResponseCallback() {
                                                                                @Override
                                                                                public final void onResponse(Response response) {
                                                                                    String blockedUserId;
                                                                                    String blocked;
                                                                                    try {
                                                                                        blocked = response.body().string();
                                                                                        JSONObject jsonObject = new JSONObject(blocked);
                                                                                        JSONArray jsonArray = jsonObject.getJSONArray("users");
                                                                                        blockedUserId = jsonArray.getJSONObject(0).getString("_id");
                                                                                        if (blockedUserId != null) {
                                                                                            ChatApi.requestBlock(blockerUserId, blockedUserId, AppSettings.getInstance(activity).getToken(), new ChatApi.ResponseCallback() {
                                                                                                @Override
                                                                                                public final void onResponse(Response response) {
                                                                                                    if (commandListener != null) commandListener.blockUser(optionsRef.getUserName());
                                                                                                    response.close();
                                                                                                }
                                                                                                @Override
                                                                                                public final void onFailure(IOException e) {
                                                                                                }
                                                                                            }, activity);
                                                                                        }
                                                                                    } catch (Exception ignored) {}
                                                                                    response.close();
                                                                                }
                                                                                @Override
                                                                                public final void onFailure(IOException e) {
                                                                                }
                                                                            }, activity);
                                                                        }
                                                                    } catch (Exception ignored) {}

                                                                    response.close();
                                                                }
                                                                @Override
                                                                public final void onFailure(IOException e) {
                                                                }
                                                            }, activity);
                                                        } else {
                                                            // Here the dismiss before sending is wrapped in a
                                                            // try, unlike in the dark and AMOLED variants.
                                                            try {
                                                                dialog.dismiss();
                                                            } catch (Exception e) {
                                                            }
                                                            commandListener.sendMessage(optionsRef.getCommand(), false);
                                                        }
                                                    } else {
                                                        commandListener.replaceInputText(optionsRef.getCommand());
                                                    }
                                                }
                                                try {
                                                    dialog.dismiss();
                                                } catch (Exception e) {
                                                }
                                            }
                                           })
                                           .build());

                                     dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                      @Override
                                      public final void onDismiss(DialogInterface d) {
                                          AppSettings.getInstance(activity).setOrderedOptions(optionsRef.getSortOrder());
                                      }
                                     });

                                     // Reached only when neither the dark theme nor AMOLED is on.
                                     dialog.show();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the TextView still handles
                    // links, selection and clicks.
                    return false;
                }
            });
        }
    }

    @Override
    public final long getItemId(int position) {
        // The position itself is the stable id, so ids name slots in the list rather than
        // particular lines.
        return position;
    }

    /**
     * Case-insensitive substring search over the full messages list; results are published into
     * filteredMessages.
     */
    final class MessageFilter extends Filter {

        /**
         * Filter runs this off the main thread. It sets filtering, which pauses auto-scroll. Only
         * EndSearchTask clears it again.
         */
        @Override
        protected final FilterResults performFiltering(CharSequence constraint) {
            // A searching toast is shown when the activity is still alive.
            if (activity != null && !activity.isFinishing()) {
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.searching),
                        Toast.LENGTH_SHORT, ToastUtils.INFO);
            }

            filtering = true;

            FilterResults results = new FilterResults();

            // Queries of three or more characters are matched against each line's lower-cased
            // plain text, so spans play no part: "hey" matches "Hey there". Null or shorter
            // queries return the messages list itself with its full count.
            if (constraint != null && constraint.length() > 2) {
                String query = constraint.toString().toLowerCase();
                ArrayList<SpannableString> filteredList = new ArrayList<>();
                // Lines can be added or trimmed on other threads during this scan; any exception
                // stops it and the matches found so far are kept.
                try {
                    for (int i = 0; i < messages.size(); i++) {
                        if ((messages.get(i)).toString().toLowerCase().contains(query)) {
                            filteredList.add(messages.get(i));
                        }
                    }
                } catch (Exception e) {
                }
                // Count and values both come from the same matched list.
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                results.count = messages.size();
                results.values = messages;
            }

            return results;
        }

        @Override
        protected final void publishResults(CharSequence constraint, FilterResults results) {
            // Any published result switches the adapter to filteredMessages, even the unfiltered
            // short-query result. Only EndSearchTask switches back.
            filterActive = true;
            // The list from results is kept as it is, without copying.
            filteredMessages = (ArrayList<SpannableString>) results.values;
            // publishResults already runs on the UI thread under Filter's contract, so posting
            // only defers the rebind to the next pass of the looper.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Refreshes the row at the position captured at construction; if lines are trimmed before it
     * runs, that index holds a different line.
     */
    public static final class ItemChangedTask implements Runnable {

        final ChatAdapter adapter;
        final int position;

        public ItemChangedTask(ChatAdapter adapter, int position){
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void run() {
            // Touches RecyclerView state, so the task has to run on the main thread.
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Same as ItemChangedTask: refreshes the row at the captured position.
     */
    public static final class RowChangedTask implements Runnable {

        final    ChatAdapter adapter;
        final    int position;

        public RowChangedTask(ChatAdapter adapter, int position){
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void run() {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Ends search mode when run; it is the only code here that clears filtering and filterActive.
     */
    public static final class EndSearchTask implements Runnable {

        final    ChatAdapter adapter;

        public EndSearchTask(ChatAdapter adapter){
            this.adapter = adapter;
        }

        /**
         * Leaves search mode. Lines held in history go onto the page as new lines do: oldest
         * first, blocked users' left out, and each taken from history so it is never added twice.
         */
        @Override
        public final void run() {
            // The flags are cleared before onChannelUpdated, so getItemCount and binding read
            // messages again and any addMessage call during the update posts its insert
            // notification.
            adapter.filterActive = false;
            adapter.filtering = false;
            adapter.activity.chatFragment.onChannelUpdated(adapter.channelHolder.key, null);
            // Full rebind because the row source has just switched from the filtered list back to
            // messages.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Full rebind followed by a jump to the newest line. Unlike scrollToBottom it ignores
     * userScrolling and runs directly on whatever thread runs it, so it needs the main thread
     * because it touches views.
     */
    public static final class RedrawToNewestTask implements Runnable {

        final    ChatAdapter adapter;

        public RedrawToNewestTask(ChatAdapter adapter){
            this.adapter = adapter;
        }

        @Override
        public final void run() {
            adapter.notifyDataSetChanged();
            // Needs at least two lines, the same rule the auto-scroll runnable uses.
            if (adapter.recyclerView != null && adapter.messages.size() > 1) {
                adapter.recyclerView.scrollToPosition(adapter.messages.size() - 1);
            }
        }
    }
}
