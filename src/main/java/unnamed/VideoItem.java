package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A past broadcast or highlight. The last path segment of url is the video id; length is in
 * seconds and createdAt is UTC "yyyy-MM-dd'T'HH:mm:ss'Z'".
 */
public class VideoItem {
    @Expose
    @SerializedName("broadcast_type")
    public String type;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("views")
    public long views;
    @Expose
    @SerializedName("length")
    public long length;
    @Expose
    @SerializedName("created_at")
    public String createdAt;
    @Expose
    @SerializedName("thumbnail")
    public Thumbnail thumbnail;

    public static class Thumbnail {
        @Expose
        @SerializedName("url")
        public String url;
    }
}
