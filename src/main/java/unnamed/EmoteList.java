package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The emotes list starts empty rather than null, unlike in BotsAndEmotes.
 */
public class EmoteList {

    @amv
    @amx(a = "emotes")
    public List<Emote> emotes = new ArrayList<>();
}
