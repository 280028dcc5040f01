package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of the live streams the signed-in user follows. Followed offline channels are added by
 * hand, so it can be built empty.
 */
public class FollowedResponse {
    @Expose
    @SerializedName("_total")
    public int total;
    @Expose
    @SerializedName("streams")
    public List<StreamEntry> items;
}
