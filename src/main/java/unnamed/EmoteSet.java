/*
 * Gson model of a chat's user list: the chatter_count total, plus a Roles object that holds a list
 * of names per role. In Roles, moderators maps to mods and global_mods maps to globalMods.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
/**
 * The users in a channel's chat, by role.
 */
public class EmoteSet {
    @Expose
    @SerializedName("chatter_count")
    public long totalUsers;
    @Expose
    @SerializedName("chatters")
    public Roles roles;

    /**
     * Nested and static, so Gson can create it without an enclosing EmoteSet instance.
     */
    public static class Roles {
        @Expose
        @SerializedName("moderators")
        public List<String> mods;
        @Expose
        @SerializedName("staff")
        public List<String> staff;
        @Expose
        @SerializedName("admins")
        public List<String> admins;
        @Expose
        @SerializedName("global_mods")
        public List<String> globalMods;
        @Expose
        @SerializedName("viewers")
        public List<String> viewers;
    }
}
