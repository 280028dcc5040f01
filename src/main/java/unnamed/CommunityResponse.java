package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A page of the top communities; cursor asks for the next page.
 */
public class CommunityResponse {
    @Expose
    @SerializedName("_cursor")
    public String cursor;
    @Expose
    @SerializedName("communities")
    public List<Community> communities;
}
