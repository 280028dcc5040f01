package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of live streams: search, top, one game's or one community's streams.
 */
public class LiveResponse {
    @Expose
    @SerializedName("_total")
    public long total;
    @Expose
    @SerializedName("streams")
    public List<StreamEntry> streams;
}
