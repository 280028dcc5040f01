package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of channels found by a search.
 */
public class PeopleResponse {
    @Expose
    @SerializedName("_total")
    public long total;
    @Expose
    @SerializedName("channels")
    public List<PeopleEntry> channels;
}
