package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * Games found by a search.
 */
public class GamesResponse {
    @Expose
    @SerializedName("games")
    public List<GameEntry> games;
}
