package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One followed channel.
 */
public class FollowedItem {
    @Expose
    @SerializedName("channel")
    public StreamEntry.Channel channel;
}
