package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the top games.
 */
public class GameItem {
    @Expose
    @SerializedName("game")
    public GameEntry game;
}
