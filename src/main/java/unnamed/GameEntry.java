package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A game. title holds the name again; box and images hold the same box art in two shapes.
 */
public class GameEntry {
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("box")
    public Box box;
    @Expose
    @SerializedName("images")
    public Images images;

    public static class Box {
        @Expose
        @SerializedName("large")
        public String large;
        @Expose
        @SerializedName("medium")
        public String medium;
    }

    /** wifiUrl is the large art, mobileUrl the medium. */
    public static class Images {
        @Expose
        @SerializedName("wifiUrl")
        public String wifiUrl;
        @Expose
        @SerializedName("mobileUrl")
        public String mobileUrl;
    }
}
