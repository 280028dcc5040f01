package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A channel found by a search.
 */
public class PeopleEntry {
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("display_name")
    public String title;
    @Expose
    @SerializedName("logo")
    public String imageUrl;
    @Expose
    @SerializedName("followers")
    public long followers;
}
