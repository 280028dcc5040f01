/*
 * Holds the emote data for one chat channel, identified by a lower-cased key. It keeps the lists,
 * lookup maps and regex patterns built from them, a bounded history of spans, and many
 * baseline-aligned badge spans. setLinkItems and setMentionItems each compile one alternation
 * pattern from item codes and push the items to the ChatFragment callback. Once both maps are
 * non-empty, the mention setter asks the callback to refresh autocomplete on the main thread. The
 * history cap depends on the device's memory class, read once in the constructor.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class EmojiManager {

    /**
     * Receives the sorted pack, grid items and autocomplete updates. setLinkItems and
     * setMentionItems call it without a null check when their list is non-empty.
     */
    public ChatFragment callback = null;

    public List<Emote> items = null;
    public List<Emote> extraItems = null;
    public List<Emote> linkItems = null;
    public List<Emote> mentionItems = null;
    public Map<String, String> cacheMap = null;
    public Map<String, String> aliasMap = null;
    public Map<String, String> linkMap = null;
    public Map<String, String> resolvedMap = null;
    public Map<String, String> mentionMap = null;

    public boolean loaded = false;
    public boolean paused = false;
    public String pendingText = null;

    public final String key;

    public String label;
    public String summary;
    public String searchText;

    public EmoteSet config;

    /**
     * Bound to the main looper so posted work runs on the UI thread whatever thread calls the
     * setters.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean hidden = false;
    public boolean frozen = false;

    /**
     * Starts at 1. setMode stops it from leaving 2 for anything except 1.
     */
    public int mode = 1;
    public int offset = 0;


    public DraftList tracker;

    public Pattern emojiPattern;
    public Pattern linkPattern;
    public Pattern textPattern;

    /**
     * Threshold addSpan compares against. It stays 0 when no Activity or ActivityManager is
     * available.
     */
    private int sizeLimit = 0;

    /**
     * Each badge field is filled by its own setter, which wraps a drawable in an ImageSpan aligned
     * to the text baseline.
     */
    public ImageSpan badge1;
    public ImageSpan badge2;
    public ImageSpan badge3;
    public ImageSpan badge4;
    public ImageSpan badge5;
    public ImageSpan badge6;
    public ImageSpan badge7;
    public ImageSpan badge8;
    public ImageSpan badge9;
    public ImageSpan badge10;
    public ImageSpan badge11;
    public ImageSpan badge12;
    public ImageSpan badge13;
    public ImageSpan badge14;
    public ImageSpan badge15;
    public ImageSpan badge16;
    public ImageSpan badge17;
    public ImageSpan badge18;
    public ImageSpan badge19;
    public ImageSpan badge20;
    public ImageSpan badge21;
    public ImageSpan badge22;
    public ImageSpan badge23;
    public ImageSpan badge24;
    public ImageSpan badge25;
    public ImageSpan badge26;
    public ImageSpan badge27;
    public ImageSpan badge28;

    public boolean ready = false;
    public SpannableString lastSpan = new SpannableString("");
    /**
     * Newest span sits at index 0 because addSpan inserts at the front. popSpan takes from the
     * end.
     */
    public final ArrayList<SpannableString> history;

    public EmojiManager(String key, Activity context, ChatFragment callback) {

        this.callback = callback;

        if (context != null) {
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // Derived from the app memory class in megabytes, for example 256 - 50 = 206, then
                // 206 / 20 = 10 by integer division, then 10 * 500 = 5000 entries. A memory class
                // under 70 gives 0 or a negative limit.
                int memoryClass = activityManager.getMemoryClass() - 50;
                this.sizeLimit = (memoryClass / 20) * 500;
            }
        }
        history = new ArrayList<>();

        // Lower-casing makes keys that differ only in case identical. A null key throws here.
        this.key = key.toLowerCase();

        this.items = new ArrayList<>();
        this.extraItems = new ArrayList<>();
        this.linkItems = new ArrayList<>();
        this.mentionItems = new ArrayList<>();
        this.cacheMap = new HashMap<>();
        this.aliasMap = new HashMap<>();
        this.linkMap = new HashMap<>();
        this.resolvedMap = new HashMap<>();
        this.mentionMap = new HashMap<>();
    }

    // sort list items
    public final void sortAndNotify() {

        try {
            // Orders items by name in natural string order. Any exception from the sort, such as a
            // null name, is swallowed and the pack is still passed on.
            Collections.sort(items, new Comparator<Emote>() {
                @Override
                public int compare(Emote a, Emote b) {
                    return a.name.compareTo(b.name);
                }
            });
        } catch (Exception e) {
        }

        if (callback != null)
            callback.loadPack(EmojiManager.this);
    }

    public final String getKey() {
        return this.key;
    }

    public final String getSafeKey() {
        // Derived from the lower-cased key through HashtagUtils.stripHashtag.
        return HashtagUtils.stripHashtag(this.key);
    }

    public final void addSpan(SpannableString span) {

        // lastSpan is updated even though the history may then be trimmed.
        lastSpan = span;

        try {
            history.add(0, span);
        } catch (IndexOutOfBoundsException e) {
        }

        // Trimming needs both more than sizeLimit entries and more than 200 entries. For example,
        // with sizeLimit 5000, nothing is removed until entry 5001.
        if (history.size() > sizeLimit) {
            if (history.size() > 200) {
                if (history.size() > 1000) {
                    // Above 1000 entries, the first 500 are cleared, and these are the most
                    // recently added ones.
                    history.subList(0,500).clear();
                } else {
                    // The division is integer before rounding, so Math.round changes nothing. For
                    // example, 301 entries gives 150 cleared from the front.
                    int half = Math.round(history.size() / 2);
                    history.subList(0, half).clear();
                }
            }
        }
    }

    public final SpannableString popSpan() {
        // Throws IndexOutOfBoundsException on an empty history. Check hasHistory first.
        SpannableString pop = history.get(history.size() - 1);
        history.remove(history.size() - 1);
        return pop;
    }

    public final void trimHistory() {
        try {
            // Unlike addSpan, ignores sizeLimit and halves any history over 200 entries, clearing
            // from the newest end.
            if (history.size() > 200) {
                int half = Math.round(history.size() / 2);
                history.subList(0, half).clear();
            }
        } catch (Exception e) {
        }
    }

    // builds one alternation pattern from the item codes and hands the items to the callback
    public final void setLinkItems(List<Emote> emoteList, Map<String, String> map) {

        linkItems = emoteList;
        linkMap = map;

        // Codes made only of letters and digits are wrapped in \b so they match whole words only.
        // Other codes, such as ":)", match anywhere. For example, codes "Kappa" and ":)" give
        // (\b\QKappa\E\b|\Q:)\E). Null items and null codes are skipped.
        if (linkItems != null && linkItems.size() > 0) {
            int x;
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            for (x = 0; x < linkItems.size(); x++) {
                if (linkItems.get(x) != null && linkItems.get(x).code != null) {
                    if (linkItems.get(x).code.matches("[A-Za-z0-9]+")) {
                        builder.append("\\b");
                        builder.append(Pattern.quote(linkItems.get(x).code));
                        builder.append("\\b");
                        builder.append("|");
                    } else {
                        builder.append(Pattern.quote(linkItems.get(x).code));
                        builder.append("|");
                    }
                }
            }
            // Removes the trailing "|" left after the last code.
            builder.deleteCharAt(builder.length() - 1);
            builder.append(")");
            // Pattern built from link items. textPattern keeps its previous value when the new
            // list is null or empty.
            textPattern = Pattern.compile(builder.toString());
        }

        if (linkItems != null && linkItems.size() > 0) {
            callback.setFirstGridItems(linkItems);
        }
    }

    public final void setMentionItems(List<Emote> emoteList, Map<String, String> map) {

        mentionItems = emoteList;
        mentionMap = map;

        // Same construction as setLinkItems, but it fills linkPattern from the mention codes.
        if (mentionItems != null && mentionItems.size() > 0) {
            int x;
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            for (x = 0; x < mentionItems.size(); x++) {
                if (mentionItems.get(x) != null && mentionItems.get(x).code != null) {
                    if (mentionItems.get(x).code.matches("[A-Za-z0-9]+")) {
                        builder.append("\\b");
                        builder.append(Pattern.quote(mentionItems.get(x).code));
                        builder.append("\\b");
                        builder.append("|");
                    } else {
                        builder.append(Pattern.quote(mentionItems.get(x).code));
                        builder.append("|");
                    }
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(")");
            linkPattern = Pattern.compile(builder.toString());
        }

        if (mentionItems != null && mentionItems.size() > 0) {
            callback.setSecondGridItems(mentionItems);
        }

        // Deferred to the main thread. The check reads linkMap and mentionMap as they are when it
        // runs, so a later setLinkItems call can change the outcome.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Autocomplete is refreshed only after both setters have supplied non-empty maps.
                if (linkMap.size() > 0 && mentionMap.size() > 0)
                    // both maps are filled, notify the callback
                    callback.updateAutoComplete(EmojiManager.this);
            }
        });
    }

    public final boolean hasHistory() {
        return history.size() > 0;
    }

    public final void setMode(int mode) {
        // Once mode is 2, only a switch back to 1 is accepted. For example, setMode(3) is ignored
        // while setMode(1) applies.
        if (this.mode == 2 && mode != 1) return;

        this.mode = mode;
    }

    /**
     * Each call replaces any earlier span for this badge with a new one.
     */
    public final void setBadge23(Drawable drawable23) {
        badge23 = new ImageSpan(drawable23, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge24(Drawable drawable24) {
        badge24 = new ImageSpan(drawable24, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge25(Drawable drawable25) {
        badge25 = new ImageSpan(drawable25, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge26(Drawable drawable26) {
        badge26 = new ImageSpan(drawable26, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge27(Drawable drawable27) {
        badge27 = new ImageSpan(drawable27, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge28(Drawable drawable28) {
        badge28 = new ImageSpan(drawable28, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge1(Drawable drawable1) {
        badge1 = new ImageSpan(drawable1, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge2(Drawable drawable2) {
        badge2 = new ImageSpan(drawable2, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge3(Drawable drawable3) {
        badge3 = new ImageSpan(drawable3, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge4(Drawable drawable4) {
        badge4 = new ImageSpan(drawable4, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge5(Drawable drawable5) {
        badge5 = new ImageSpan(drawable5, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge6(Drawable drawable6) {
        badge6 = new ImageSpan(drawable6, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge7(Drawable drawable7) {
        badge7 = new ImageSpan(drawable7, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge8(Drawable drawable8) {
        badge8 = new ImageSpan(drawable8, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge9(Drawable drawable9) {
        badge9 = new ImageSpan(drawable9, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge10(Drawable drawable10) {
        badge10 = new ImageSpan(drawable10, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge11(Drawable drawable11) {
        badge11 = new ImageSpan(drawable11, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge12(Drawable drawable12) {
        badge12 = new ImageSpan(drawable12, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge13(Drawable drawable13) {
        badge13 = new ImageSpan(drawable13, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge14(Drawable drawable14) {
        badge14 = new ImageSpan(drawable14, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge15(Drawable drawable15) {
        badge15 = new ImageSpan(drawable15, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge16(Drawable drawable16) {
        badge16 = new ImageSpan(drawable16, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge17(Drawable drawable17) {
        badge17 = new ImageSpan(drawable17, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge18(Drawable drawable18) {
        badge18 = new ImageSpan(drawable18, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge19(Drawable drawable19) {
        badge19 = new ImageSpan(drawable19, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge20(Drawable drawable20) {
        badge20 = new ImageSpan(drawable20, ImageSpan.ALIGN_BASELINE);
    }

    public final void setBadge21(Drawable drawable21) {
        badge21 = new ImageSpan(drawable21, ImageSpan.ALIGN_BASELINE);
    }

    /**
     * Like the other badge setters, it does not check for null before building the span.
     */
    public final void setBadge22(Drawable drawable22) {
        badge22 = new ImageSpan(drawable22, ImageSpan.ALIGN_BASELINE);
    }
}
