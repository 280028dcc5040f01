package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of the top games.
 */
public class TopGamesResponse {
    @Expose
    @SerializedName("top")
    public List<GameItem> games;
}
