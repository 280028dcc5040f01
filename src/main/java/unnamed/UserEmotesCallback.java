/*
 * Parses a JSON response of emote sets into two groups and installs them on an EmojiManager. Codes
 * matching the fragment's special-character pattern are unescaped and go into extraItems and
 * aliasMap under set "0". All other codes go into items and cacheMap with their own set id. When
 * there are more than 14 special emotes, those whose code appears in the fragment's emoteIds are
 * dropped. Only the finished collections are handed to the main thread, and any parsing error
 * skips that hand-off.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.google.gson.stream.JsonReader;
import okhttp3.Response;

final class UserEmotesCallback implements ChatApi.ResponseCallback {
    /**
     * Supplies the special-character pattern, the emoteIds and the main-thread handler used during
     * parsing.
     */
    final ChatFragment fragment;
    final EmojiManager emojiManager;

    UserEmotesCallback(final ChatFragment fragment, final EmojiManager emojiManager) {
        this.fragment = fragment;
        this.emojiManager = emojiManager;
    }

    @Override
    public final void onResponse(final Response response) {
        try {
            final ArrayList<Emote> items = new ArrayList<Emote>();
            final Map<String, String> cacheMap = new ConcurrentHashMap<String, String>();
            final ArrayList<Emote> extraItems = new ArrayList<Emote>();
            final Map<String, String> aliasMap = new ConcurrentHashMap<String, String>();
            final InputStream stream = response.body().byteStream();
            final JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            jsonReader.setLenient(true);
            jsonReader.beginObject();
            // The single top-level name is skipped unread, and its value must be an object mapping
            // set ids to arrays of emote objects.
            jsonReader.nextName();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                final String setId = jsonReader.nextName();
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    // Field names are ignored, so each emote object must hold exactly two fields:
                    // the code string first, then a numeric id. Any other shape throws, and the
                    // catch drops the whole response.
                    jsonReader.nextName();
                    final String code = jsonReader.nextString();
                    jsonReader.nextName();
                    // The id is kept as its decimal text, so 25 is stored as "25".
                    final String value = String.valueOf(jsonReader.nextLong());
                    if (this.fragment.specialCharPattern.matcher(code).find()) {
                        // Unescape the &lt; and &gt; entities in the emote text
                        String replace = code;
                        // The match includes the backslashes, so \&lt\; becomes \< and the escape
                        // backslash stays.
                        if (code.contains("\\&lt\\;")) {
                            replace = code.replace("\\&lt\\;", "\\<");
                        }
                        String replace2;
                        if ((replace2 = replace) .contains("\\&gt\\;")) {
                            replace2 = replace.replace("\\&gt\\;", "\\>");
                        }
                        extraItems.add(new Emote(value, replace2, "0"));
                        aliasMap.put(replace2, value);
                    }
                    else {
                        items.add(new Emote(value, code, setId));
                        cacheMap.put(code, value);
                    }
                    jsonReader.endObject();
                }
                jsonReader.endArray();
            }
            jsonReader.endObject();
            jsonReader.endObject();
            jsonReader.close();
            stream.close();
            // Pruning happens only above 14 special emotes, so with 14 or fewer all of them are
            // kept.
            if (extraItems.size() > 14) {
                final Iterator<Emote> iterator = extraItems.iterator();
                while (iterator.hasNext()) {
                    final Emote emote = iterator.next();
                    // Emotes whose code is absent from emoteIds stay. A found one is removed
                    // through the iterator, which avoids a ConcurrentModificationException on the
                    // ArrayList.
                    if (StringUtils.indexOf(emote.code, this.fragment.emoteIds) == -1) {
                        continue;
                    }
                    iterator.remove();
                    // Alias keys are matched ignoring case, so a key that differs from the removed
                    // code only in case is removed too. Removing during the loop is allowed
                    // because ConcurrentHashMap iterators are weakly consistent.
                    for (final Map.Entry<String, String> entry : aliasMap.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase(emote.code)) {
                            aliasMap.remove(entry.getKey());
                        }
                    }
                }
            }
            // Only the plain emotes are reversed, before the special ones are appended after them.
            Collections.reverse(items);
            // All EmojiManager fields are swapped together on the main thread after the stream is
            // fully read. items and extraItems share the same Emote objects.
            this.fragment.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    emojiManager.aliasMap = aliasMap;
                    emojiManager.cacheMap = cacheMap;
                    emojiManager.items = items;
                    // items becomes the reversed plain emotes followed by the special ones, while
                    // extraItems still holds only the special ones.
                    emojiManager.items.addAll(extraItems);
                    emojiManager.extraItems = extraItems;
                    emojiManager.hidden = true;
                    emojiManager.sortAndNotify();
                }
            });
            // The response is closed both here and in the catch, whichever path is taken.
            response.close();
        }
        catch (Exception ex) {
            response.close();
        }
    }
    
    /**
     * A network failure is ignored, leaving the EmojiManager's earlier data in place.
     */
    @Override
    public final void onFailure(final IOException ex) {
    }
}
