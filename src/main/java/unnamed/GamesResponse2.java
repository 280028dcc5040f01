package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of the top games.
 */
public class GamesResponse2 {
    @Expose
    @SerializedName("top")
    public List<GameItem> games;
}
