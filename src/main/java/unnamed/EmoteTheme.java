/*
 * Gson model for one emote theme: a "prefix" string, string lists of scales, backgrounds and
 * states, and a list of EmoteTier tiers; the lists start null.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class EmoteTheme {
  @Expose
  @SerializedName("prefix")
  public String prefix;
  @Expose
  @SerializedName("scales")
  public List<String> scales = null;
  @Expose
  @SerializedName("tiers")
  public List<EmoteTier> tiers = null;
  @Expose
  @SerializedName("backgrounds")
  public List<String> backgrounds = null;
  @Expose
  @SerializedName("states")
  public List<String> states = null;

}
