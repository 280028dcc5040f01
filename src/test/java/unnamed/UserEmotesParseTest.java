/*
 * Feeds a hand-built 200 JSON response straight to UserEmotesCallback.onResponse, with no server,
 * then checks how the two emote sets land in EmojiManager's maps and item lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's emote sets arrive as JSON and are read with Gson's JsonReader into the emote picker. */
@RunWith(RobolectricTestRunner.class)
public class UserEmotesParseTest {

    @Test
    public void emoteSetsAreReadIntoTheEmojiManager() {
        // Set "42" holds Kappa and an escaped code, and set "0" holds PogChamp; the ids are JSON
        // numbers but are expected back as strings.
        String json = "{\"emoticon_sets\":{\"42\":[{\"code\":\"Kappa\",\"id\":25},"
                + "{\"code\":\"\\\\&lt\\\\;3\",\"id\":9}],\"0\":[{\"code\":\"PogChamp\",\"id\":88}]}}";
        Response response = new Response.Builder()
                .request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
        EmojiManager manager = new EmojiManager("emotes", null, null);

        new UserEmotesCallback(new ChatFragment(), manager).onResponse(response);
        // Runs whatever onResponse posted to the main looper before the asserts read the manager.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("25", manager.cacheMap.get("Kappa"));
        assertEquals("88", manager.cacheMap.get("PogChamp"));
        // The escaped code goes to aliasMap under its unescaped form, so cacheMap keeps only the
        // two plain codes.
        assertEquals("9", manager.aliasMap.get("\\<3"));
        assertEquals(2, manager.cacheMap.size());
        assertEquals(3, manager.items.size());
        assertEquals("Kappa", manager.items.get(0).code);
        assertEquals("42", manager.items.get(0).emoteSet);
        assertEquals("0", manager.extraItems.get(0).emoteSet);
        assertTrue(manager.hidden);
    }
}
