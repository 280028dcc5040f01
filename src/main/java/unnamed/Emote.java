package unnamed;

/**
 * A chat emote of the user's emote sets. name is the code, the key the emote list sorts on.
 */
public class Emote {
    public final String id;
    public final String code;
    public final String emoteSet;
    public final String name;

    public Emote(String id, String code, String emoteSet) {
        this.id = id;
        this.code = code;
        this.emoteSet = emoteSet;
        this.name = code;
    }
}
