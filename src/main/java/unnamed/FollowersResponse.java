package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of the channels a user follows.
 */
public class FollowersResponse {
    @Expose
    @SerializedName("_total")
    public int total;
    @Expose
    @SerializedName("follows")
    public List<FollowedItem> follows;
}
