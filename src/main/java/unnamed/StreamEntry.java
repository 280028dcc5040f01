package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A live stream with its channel. offline marks a followed channel that is not live: it has a
 * channel but no preview, game or viewers.
 */
public class StreamEntry {
    @Expose
    @SerializedName("channel")
    public Channel channel;
    @Expose
    @SerializedName("preview")
    public Preview preview;
    @Expose
    @SerializedName("viewers")
    public Integer viewers;
    @Expose
    @SerializedName("game")
    public String game;
    public boolean offline;

    /** The channel of a stream or a follow. status and title both hold the stream title. */
    public static class Channel {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("display_name")
        public String displayName;
        @Expose
        @SerializedName("status")
        public String status;
        @Expose
        @SerializedName("title")
        public String title;
        @Expose
        @SerializedName("logo")
        public String logo;
        @Expose
        @SerializedName("followers")
        public long followers;
    }

    /** Preview image addresses; url is the medium one. */
    public static class Preview {
        @Expose
        @SerializedName("medium")
        public String medium;
        @Expose
        @SerializedName("large")
        public String large;
        @Expose
        @SerializedName("url")
        public String url;
    }
}
