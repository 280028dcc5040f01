package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An emote from another emote service: its id, its text code, and for the sets that come in several
 * sizes whether the 2x and 4x images exist.
 */
public class ExtraEmote {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("code")
    public String code;
    public boolean hasScale2;
    public boolean hasScale4;
}
