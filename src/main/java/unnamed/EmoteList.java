/*
 * Gson model for an "emotes" array of ExtraEmote; the list starts empty, not null.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EmoteList {

    @Expose
    @SerializedName("emotes")
    public List<ExtraEmote> emotes = new ArrayList<>();
}
