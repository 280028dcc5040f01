package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A channel's live stream, null when the channel is offline.
 */
public class ChannelResponse {
    @Expose
    @SerializedName("stream")
    public StreamEntry stream;
}
