package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * A user lookup by login. The first user is the one asked for.
 */
public class UserIdResponse {
    @Expose
    @SerializedName("users")
    public List<User> users;

    public static class User {
        @Expose
        @SerializedName("_id")
        public String id;
    }
}
