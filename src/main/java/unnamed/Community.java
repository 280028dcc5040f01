/*
 * Gson model of one community; JSON keys differ from the field names, so display_name fills title
 * and avatar_image_url fills thumbnailUrl.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A community; id selects its streams.
 */
public class Community {
    @Expose
    @SerializedName("_id")
    public String id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("display_name")
    public String title;
    @Expose
    @SerializedName("avatar_image_url")
    public String thumbnailUrl;
}
