/*
 * Gson model for one page of a channel's videos: the reported total and that page's items.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of a channel's videos.
 */
public class VideoPage {
    @Expose
    @SerializedName("_total")
    public long total;
    @Expose
    @SerializedName("videos")
    public List<VideoItem> videos;
}
