/*
 * Gson model for an untyped "bots" list and an "emotes" list of ExtraEmote entries.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BotsAndEmotes {

  @Expose
  @SerializedName("bots")
  public List<Object> bots = null;
  @Expose
  @SerializedName("emotes")
  public List<ExtraEmote> emotes = null;

}
