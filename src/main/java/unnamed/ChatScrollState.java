package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;

/**
 * The chat connection manager, despite its name: it holds the reader thread of the current
 * connection, parses every IRC line the reader hands on, and posts the resulting chat lines to the
 * channels of the service on the main thread. Mentions and whispers are kept in the service's
 * lists.
 */
public final class ChatScrollState {

    /** Wait before a new connection is tried after one failed or dropped. */
    static final long RECONNECT_DELAY = 3000;
    /** Lines kept per channel so a timeout or ban can strike through its user's lines. */
    private static final int RECENT_LINES = 300;
    private static final int[] SUB_MONTHS = {0, 3, 6, 12, 24, 36, 48, 60, 72, 84, 96};
    private static final int[] BITS = {1000, 5000, 10000, 25000, 50000, 75000, 100000, 200000, 300000,
            400000, 500000, 600000, 700000, 800000, 900000, 1000000};
    private static final int[] COLORS = {0xFFFF0000, 0xFF0000FF, 0xFF008000, 0xFFB22222, 0xFFFF7F50,
            0xFF9ACD32, 0xFFFF4500, 0xFF2E8B57, 0xFFDAA520, 0xFFD2691E, 0xFF5F9EA0, 0xFF1E90FF,
            0xFFFF69B4, 0xFF8A2BE2, 0xFF00FF7F};

    public final TwitchIRCService service;
    public final TwitchIRCService context;
    public volatile IrcReaderThread reader;
    /** Set while the service is shutting chat down on purpose: no reconnect is tried. */
    public final AtomicBoolean disconnecting = new AtomicBoolean(false);
    public SpannableString connectedText;
    public SpannableString disconnectedText;
    public SpannableString timeoutText;
    public final AtomicInteger emoteHeight = new AtomicInteger(0);
    public final AtomicInteger lineHeight = new AtomicInteger(0);
    /** Last status given by the reader; null once the connection is up. */
    public volatile String status;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BitmapDrawable> emoteCache = new ConcurrentHashMap<>();
    /** Per channel key: recent lines as {login, line}, touched on the main thread only. */
    private final Map<String, ArrayDeque<Object[]>> recent = new HashMap<>();

    public ChatScrollState(TwitchIRCService service) {
        this.service = service;
        this.context = service;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    /**
     * Marks the service connected or not. Once connected, every open channel is joined and gets
     * the connected line.
     */
    public final void setConnected(boolean connected) {
        service.connected = connected;
        if (!connected) return;
        final IrcReaderThread r = reader;
        for (EmojiManager channel : channels()) {
            if (r != null) r.sendMessage(channel.key, null, true, false, false);
            post(channel, connectedText, true);
        }
    }

    /**
     * Called by the reader when its connection failed or broke. Every channel is marked (connected
     * before: the disconnected line, still connecting: the timeout line) and, unless chat is being
     * shut down, a new connection is tried after a short wait.
     */
    public final void onDisconnected() {
        final SpannableString text = service.connected ? disconnectedText : timeoutText;
        service.connected = false;
        for (EmojiManager channel : channels()) {
            channel.ready = false;
            post(channel, text, true);
        }
        final IrcReaderThread r = reader;
        if (r == null || Thread.currentThread() != r || !r.running.getAndSet(false) || disconnecting.get()) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (reader == r && !disconnecting.get() && !service.connected) {
                    service.refreshData();
                }
            }
        }, RECONNECT_DELAY);
    }

    /**
     * Makes the connection again with the stored name and token: the reader stops and a new
     * reader joins the channels.
     */
    public final void reconnect() {
        stopReader();
        service.refreshData();
    }

    /**
     * Ends chat on purpose: no reconnect, and the reader stops.
     */
    public final void release() {
        disconnecting.set(true);
        handler.removeCallbacksAndMessages(null);
        stopReader();
    }

    /**
     * Marks chat down and stops the reader: every channel is parted, whose echo wakes the reader
     * so it closes the connection.
     */
    private void stopReader() {
        service.connected = false;
        final IrcReaderThread r = reader;
        if (r != null) {
            r.running.set(false);
            for (EmojiManager channel : channels()) {
                r.sendMessage(channel.key, null, false, true, false);
            }
        }
    }

    /**
     * Parses one line as the server sends it: optional "@tags", optional ":prefix", the command,
     * its parameters and an optional trailing ":text".
     */
    public final void onLine(String line) {
        if (line == null || line.length() == 0) return;
        final Map<String, String> tags = new HashMap<>();
        String rest = line;
        if (rest.startsWith("@")) {
            final int space = rest.indexOf(' ');
            if (space < 0) return;
            for (String tag : rest.substring(1, space).split(";")) {
                final int eq = tag.indexOf('=');
                if (eq > 0) tags.put(tag.substring(0, eq), unescape(tag.substring(eq + 1)));
            }
            rest = rest.substring(space + 1);
        }
        String prefix = "";
        if (rest.startsWith(":")) {
            final int space = rest.indexOf(' ');
            if (space < 0) return;
            prefix = rest.substring(1, space);
            rest = rest.substring(space + 1);
        }
        String trailing = null;
        final int colon = rest.indexOf(" :");
        if (colon >= 0) {
            trailing = rest.substring(colon + 2);
            rest = rest.substring(0, colon);
        }
        final String[] params = rest.split(" ");
        final String command = params[0];
        final String target = params.length > 1 ? params[1] : null;
        final String login = prefix.contains("!") ? prefix.substring(0, prefix.indexOf('!')) : prefix;
        final EmojiManager channel = target != null && target.startsWith("#") ? service.getChannel(target) : null;

        switch (command) {
            case "PING":
                if (reader != null) reader.sendMessage(trailing != null ? ":" + trailing : target, null, false, false, true);
                break;
            case "PRIVMSG":
                if (channel != null && trailing != null) onMessage(channel, tags, login, trailing);
                break;
            case "WHISPER":
                if (trailing != null) onWhisper(tags, login, trailing);
                break;
            case "USERNOTICE":
                if (channel != null) onUserNotice(channel, tags, trailing);
                break;
            case "CLEARCHAT":
                if (channel != null && trailing != null) strikeThrough(channel, trailing);
                break;
            case "NOTICE":
                if (trailing == null) break;
                if (channel != null) {
                    post(channel, italic(trailing), false);
                } else {
                    for (EmojiManager each : channels()) post(each, italic(trailing), false);
                }
                break;
            case "ROOMSTATE":
                if (channel != null) channel.ready = true;
                break;
            case "USERSTATE":
                if (channel != null) {
                    final String badges = value(tags, "badges");
                    channel.loaded = "1".equals(tags.get("mod")) || badges.contains("broadcaster/") || badges.contains("moderator/");
                }
                break;
            case "JOIN":
            case "PART":
                if (channel != null && login.equalsIgnoreCase(AppSettings.getInstance(context).getUserName())) {
                    channel.ready = command.equals("JOIN");
                }
                break;
            case "RECONNECT":
                // The server is about to close; the reader reconnects once the stream ends.
                service.connected = false;
                for (EmojiManager each : channels()) post(each, disconnectedText, true);
                break;
            default:
                break;
        }
    }

    private void onMessage(final EmojiManager channel, Map<String, String> tags, String login, String text) {
        final AppSettings settings = AppSettings.getInstance(context);
        boolean action = false;
        if (text.startsWith("\u0001ACTION ") && text.endsWith("\u0001") && text.length() > 8) {
            text = text.substring(8, text.length() - 1);
            action = true;
        }
        final String name = displayName(tags, login);
        final int color = color(tags, login);
        final SpannableStringBuilder line = new SpannableStringBuilder();
        if (settings.isShowTimestamp()) {
            line.append("[").append(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date())).append("] ");
        }
        appendBadges(line, channel, value(tags, "badges"));
        final int nameStart = line.length();
        line.append(name);
        line.setSpan(new ForegroundColorSpan(color), nameStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new StyleSpan(Typeface.BOLD), nameStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.append(action ? " " : ": ");
        final int textStart = line.length();
        line.append(body(channel, text, value(tags, "emotes")));
        if (action) {
            line.setSpan(new ForegroundColorSpan(color), textStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        final String me = settings.getUserName();
        final boolean mention = me.length() > 0 && !login.equalsIgnoreCase(me)
                && (Pattern.compile("(?i)(^|\\W)" + Pattern.quote(me) + "(\\W|$)").matcher(text).find() || settings.containsKeyword(text, login));
        if (mention) {
            line.setSpan(new BackgroundColorSpan(0x40000000 | (settings.getThemeColor() & 0xFFFFFF)), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final SpannableString span = new SpannableString(line);
        final boolean vibrate = settings.isVibrateHighlight();
        final String user = login;
        handler.post(new Runnable() {
            @Override
            public void run() {
                remember(channel, user, span);
                if (mention) {
                    service.messages.add(new ChatMessage(span, name, user, channel.key));
                    service.addMention(channel, null, vibrate);
                }
            }
        });
        post(channel, span, false);
    }

    private void onWhisper(Map<String, String> tags, final String login, String text) {
        final String name = displayName(tags, login);
        final SpannableString message = new SpannableString(body(null, text, value(tags, "emotes")));
        // The options dialog takes the text before ':' as the user and strips this marker.
        final SpannableStringBuilder line = new SpannableStringBuilder("PRIVATE WHISPER.." + name);
        line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new ForegroundColorSpan(color(tags, login)), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.append(": ").append(message);
        final SpannableString span = new SpannableString(line);
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.whispers.add(new ChatMessage(message, name, login, null));
            }
        });
        for (EmojiManager channel : channels()) post(channel, span, false);
    }

    private void onUserNotice(EmojiManager channel, Map<String, String> tags, String text) {
        final SpannableStringBuilder line = new SpannableStringBuilder(italic(value(tags, "system-msg")));
        if (text != null) {
            final String login = value(tags, "login");
            final String name = displayName(tags, login);
            final int start = line.length() + 1;
            line.append(" ").append(name);
            line.setSpan(new ForegroundColorSpan(color(tags, login)), start, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.setSpan(new StyleSpan(Typeface.BOLD), start, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.append(": ").append(body(channel, text, value(tags, "emotes")));
        }
        if (line.length() > 0) post(channel, new SpannableString(line), false);
    }

    /** A timeout or ban: the user's recent lines in that channel are struck through. */
    private void strikeThrough(final EmojiManager channel, final String user) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ArrayDeque<Object[]> lines = recent.get(channel.key);
                if (lines == null) return;
                for (Object[] entry : lines) {
                    if (user.equalsIgnoreCase((String) entry[0])) {
                        final SpannableString span = (SpannableString) entry[1];
                        span.setSpan(new StrikethroughSpan(), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                if (channel.callback != null) channel.callback.onChannelUpdated(channel.key, null);
            }
        });
    }

    private void remember(EmojiManager channel, String login, SpannableString span) {
        ArrayDeque<Object[]> lines = recent.get(channel.key);
        if (lines == null) {
            lines = new ArrayDeque<>();
            recent.put(channel.key, lines);
        }
        lines.addLast(new Object[]{login, span});
        if (lines.size() > RECENT_LINES) lines.removeFirst();
    }

    /**
     * Adds the line to the channel on the main thread and tells its chat page. With once set, a
     * channel whose last line is already this one gets no second copy.
     */
    private void post(final EmojiManager channel, final SpannableString span, final boolean once) {
        if (span == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (once && span.equals(channel.lastSpan)) return;
                channel.addSpan(span);
                if (channel.callback != null) channel.callback.onChannelUpdated(channel.key, null);
            }
        });
    }

    private ArrayList<EmojiManager> channels() {
        try {
            return new ArrayList<>(service.getChannels());
        } catch (Exception e) {
            // the map changed on the main thread while being copied
            return new ArrayList<>(service.getChannels());
        }
    }

    /** The text with its emotes as image spans: Twitch emotes from the tag, channel emotes by code. */
    private CharSequence body(EmojiManager channel, String text, String emotesTag) {
        final SpannableStringBuilder body = new SpannableStringBuilder(text);
        final AppSettings settings = AppSettings.getInstance(context);
        if (emotesTag.length() > 0) {
            for (String emote : emotesTag.split("/")) {
                final int colon = emote.indexOf(':');
                if (colon <= 0) continue;
                final Drawable drawable = emote(settings.getWebUrl("http://static-cdn.jtvnw.net/emoticons/v1/" + emote.substring(0, colon) + "/" + settings.getEmoteQuality()));
                if (drawable == null) continue;
                for (String range : emote.substring(colon + 1).split(",")) {
                    final String[] ends = range.split("-");
                    try {
                        // The positions count code points, not chars.
                        final int start = text.offsetByCodePoints(0, Integer.parseInt(ends[0]));
                        final int end = text.offsetByCodePoints(0, Integer.parseInt(ends[1]) + 1);
                        body.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        if (channel != null) {
            spanCodes(body, text, channel.textPattern, channel.linkMap, "http://cdn.betterttv.net/emote/%s/1x");
            spanCodes(body, text, channel.linkPattern, channel.mentionMap, "https://cdn.frankerfacez.com/emoticon/%s/1");
        }
        return body;
    }

    private void spanCodes(SpannableStringBuilder body, String text, Pattern pattern, Map<String, String> ids, String url) {
        if (pattern == null || ids == null) return;
        final Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            final String id = ids.get(matcher.group());
            if (id == null || body.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length > 0) continue;
            final Drawable drawable = emote(AppSettings.getInstance(context).getWebUrl(String.format(url, id)));
            if (drawable != null) {
                body.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** Fetches an emote image once (on the reader thread) and sizes it to the emote height. */
    private Drawable emote(String url) {
        final Drawable cached = emoteCache.get(url);
        if (cached != null) return cached;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            final Bitmap bitmap;
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
            if (bitmap == null) return null;
            final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            size(drawable);
            emoteCache.put(url, drawable);
            return drawable;
        } catch (Exception e) {
            return null;
        }
    }

    /** Sizes every emote fetched so far to the emote height: new lines at once, shown ones when redrawn. */
    public void resizeEmotes() {
        for (BitmapDrawable drawable : emoteCache.values()) {
            size(drawable);
        }
    }

    private void size(BitmapDrawable drawable) {
        final Bitmap bitmap = drawable.getBitmap();
        final int height = emoteHeight.get() > 0 ? emoteHeight.get() : bitmap.getHeight();
        final int width = bitmap.getHeight() > 0 ? bitmap.getWidth() * height / bitmap.getHeight() : height;
        drawable.setBounds(0, 0, width, height);
    }

    /**
     * Badge slots of EmojiManager: subscriber months and bits amounts, each the highest slot
     * reached; moderators get the moderator badge of the chatters list.
     */
    private void appendBadges(SpannableStringBuilder line, EmojiManager channel, String badges) {
        final ImageSpan[] subscriber = {channel.badge23, channel.badge24, channel.badge25, channel.badge26,
                channel.badge27, channel.badge28, channel.badge1, channel.badge2, channel.badge3, channel.badge4, channel.badge5};
        final ImageSpan[] bits = {channel.badge7, channel.badge8, channel.badge9, channel.badge10, channel.badge11,
                channel.badge12, channel.badge13, channel.badge14, channel.badge15, channel.badge16, channel.badge17,
                channel.badge18, channel.badge19, channel.badge20, channel.badge21, channel.badge22};
        for (String badge : badges.split(",")) {
            final int slash = badge.indexOf('/');
            if (slash <= 0) continue;
            final int version;
            try {
                version = Integer.parseInt(badge.substring(slash + 1));
            } catch (NumberFormatException e) {
                continue;
            }
            ImageSpan span = null;
            if (badge.startsWith("subscriber/")) {
                // Tier 2 and 3 versions are 2000 + months and 3000 + months.
                span = subscriber[slot(SUB_MONTHS, version % 1000)];
            } else if (badge.startsWith("bits/")) {
                final int slot = slot(BITS, version);
                span = version >= BITS[0] ? bits[slot] : null;
            } else if (badge.startsWith("moderator/")) {
                final Drawable drawable = context.getResources().getDrawable(R.drawable.badge_mod);
                final int size = DisplayUtils.dpToPx(context, AppSettings.getInstance(context).getFontSize());
                drawable.setBounds(0, 0, size, size);
                span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            }
            if (span == null) continue;
            // A space carries the image, so the text before ':' still trims to the user name.
            line.append(" ");
            line.setSpan(span, line.length() - 1, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.append(" ");
        }
    }

    private static int slot(int[] steps, int value) {
        int slot = 0;
        for (int i = 0; i < steps.length; i++) {
            if (value >= steps[i]) slot = i;
        }
        return slot;
    }

    /** The display name from the tags when localised names are on, else the login. */
    private String displayName(Map<String, String> tags, String login) {
        final String name = value(tags, "display-name").trim();
        return name.length() > 0 && AppSettings.getInstance(context).isLocalized() ? name : login;
    }

    private static int color(Map<String, String> tags, String login) {
        try {
            return Color.parseColor(value(tags, "color"));
        } catch (RuntimeException e) {
            // no colour chosen: one from the palette, the same for a user every time
            return COLORS[(login.hashCode() & 0x7FFFFFFF) % COLORS.length];
        }
    }

    private static SpannableString italic(String text) {
        final SpannableString span = new SpannableString(text);
        span.setSpan(new StyleSpan(Typeface.ITALIC), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    private static String value(Map<String, String> tags, String key) {
        final String value = tags.get(key);
        return value != null ? value : "";
    }

    /** Tag values escape ';', ' ', '\', CR and LF. */
    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) return value;
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c != '\\' || i + 1 == value.length()) {
                if (c != '\\') out.append(c);
                continue;
            }
            final char next = value.charAt(++i);
            out.append(next == ':' ? ';' : next == 's' ? ' ' : next == 'r' ? '\r' : next == 'n' ? '\n' : next);
        }
        return out.toString();
    }
}
